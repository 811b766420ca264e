/*
 * Fills one history list cell from a UserOperation, using AQuery to select child views by id.
 * Parking, extension and refund operations share one path, and refunds change the icons, the text
 * size, a third date line, the arrow and the clock size. Fines use a second path, and any other
 * type is left untouched apart from fonts. Dates are parsed through UiUtils and printed day-first
 * or month-first depending on the system language id.
 */
package com.telvero.library.utils;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.privatelib.api.QueryOperationListResponse;
import com.telvero.privatelib.api.QueryOperationListResponse.UserOperation;
import com.telvero.utilslib.LangUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class HistoryCellConfigurator {
	
	/**
	 * Pixel values written straight into the clock icon's layout params.
	 */
	private static int IMAGE_SIZE_DEFAULT = 70;
	private static int IMAGE_SIZE_BIG = 100;
	
	/**
	 * Passed to setTextSize(float), which reads them as sp.
	 */
	private static int TEXT_SIZE_TWO_LINES = 14;
	private static int TEXT_SIZE_THREE_LINES = 10;
	
    /**
     * Replaced by a new format on each dateFormat call.
     */
    private static DateFormat _format;
    
	public static void configureCellForOperation (View cellView, UserOperation operation) {
		AQuery aq = new AQuery(cellView);	
		// Fonts are applied before any text or visibility is set.
		FontManager.overrideFonts(cellView);
		// The three parking-related types fall through to a single block.
		switch (operation.operationType) {
			case QueryOperationListResponse.PARKING_OPERATION : 
			case QueryOperationListResponse.PARKING_EXTENSION : //park
			case QueryOperationListResponse.REFUND_OPERATION : //unPark
				
				
						int idIcon = R.drawable.ic_history_park;
						if(operation.operationType==QueryOperationListResponse.REFUND_OPERATION){
							idIcon = R.drawable.ic_history_unpark;
						}
					
						/**
						 * icon cell 
						 */
						aq.id(R.id.hs_cell_icon).image(idIcon);
						
						/**
						 * first textView
						 */
						aq.id(R.id.hs_cell_first_line_name);
						// aq.id selects the view that the following AQuery calls act on, so each
						// id call must come before its getter.
						TextView textView = aq.getTextView();
						textView.setText(dateFormat().format(UiUtils.getDateTimeFromString(operation.beginDate).toDate()));
						// Refund rows can show three date lines, so they use size 10. Other rows
						// show two lines at 14.
						textView.setTextSize(operation.operationType==QueryOperationListResponse.REFUND_OPERATION ? TEXT_SIZE_THREE_LINES : TEXT_SIZE_TWO_LINES);

						/**
						 * second textView
						 */
						aq.id(R.id.hs_cell_first_line_name_second).visible();
						TextView tv = aq.getTextView();
						tv.setText(dateFormat().format(UiUtils.getDateTimeFromString(operation.endDate).toDate()));
						tv.setTextSize(operation.operationType==QueryOperationListResponse.REFUND_OPERATION ? TEXT_SIZE_THREE_LINES : TEXT_SIZE_TWO_LINES);

						/**
						 * third textView, only shown for unpark
						 */					
						aq.id(R.id.hs_cell_first_line_name_third).visible();
						// The final state here decides visibility: the third line shows only for a
						// refund that has a previousEndDate.
						if (operation.operationType != QueryOperationListResponse.REFUND_OPERATION || TextUtils.isEmpty(operation.previousEndDate)) {
							aq.gone();									
						}else{
							aq.visible();
							TextView tv3 = aq.getTextView();
							tv3.setText(dateFormat().format(UiUtils.getDateTimeFromString(operation.previousEndDate).toDate()));
							tv3.setTextSize(operation.operationType==QueryOperationListResponse.REFUND_OPERATION ? TEXT_SIZE_THREE_LINES : TEXT_SIZE_TWO_LINES);
						}

						aq.id(R.id.hs_cell_second_line_name).text(operation.plate);
						// Shows the absolute duration, e.g. -30 and 30 format the same.
						aq.id(R.id.hs_cell_first_line_value).text(getSpendTime(operation.time));
						aq.id(R.id.hs_cell_second_line_middle_value).text(operation.parkingZone);
	
						
						// invisible, unlike gone, keeps the space these views take in the layout.
						aq.id(R.id.hs_cell_calculation).invisible();
						aq.id(R.id.hs_cell_calc_image).invisible();
	
						/**
						 * section  second value  icon
						 */
						aq.id(R.id.iv_icon_midvalue).getImageView().setImageResource(R.drawable.ic_history_location);
						
						
						/**
						 * right section  
						 */				
						if (operation.operationType == QueryOperationListResponse.REFUND_OPERATION) {
							// Refund rows hide the down arrow; other parking rows show it.
							aq.id(R.id.iv_arrow_down).gone();
						} else {
							aq.id(R.id.iv_arrow_down).visible();
						}
						
						/**
						 * icon clock 
						 */
						ImageView ivIcon =  aq.id(R.id.iv_clock).getImageView();
						idIcon = R.drawable.ic_clock;
						if (operation.operationType==QueryOperationListResponse.REFUND_OPERATION) {
							idIcon = R.drawable.ic_history_unpark2;				
						}
						ivIcon.setImageResource(idIcon);
						
						ViewGroup.LayoutParams lp = ivIcon.getLayoutParams();
						// A refund gives a 100x100 icon; every other type in this block gives
						// 70x70.
						int width = operation.operationType==QueryOperationListResponse.REFUND_OPERATION ? IMAGE_SIZE_BIG : IMAGE_SIZE_DEFAULT;
						// The params are changed in place and not set back on the view.
						lp.width = lp.height = width;

				break;
			// Fines show one date line, the signed amount, the fine number and the plate.
			case QueryOperationListResponse.FINE_OPERATION : { //fine
				aq.id(R.id.hs_cell_icon).image(R.drawable.ic_history_ticket);
				
				aq.id(R.id.hs_cell_first_line_name);
				TextView tvForfine = aq.getTextView();
				tvForfine.setText(dateFormat().format(UiUtils.getDateTimeFromString(operation.date).toDate()));
				tvForfine.setTextSize(TEXT_SIZE_TWO_LINES);
				aq.id(R.id.hs_cell_first_line_name_second).gone();
				aq.id(R.id.hs_cell_first_line_name_third).gone();
				aq.id(R.id.hs_cell_first_line_value).text(UiUtils.formatMoneyWithSign(operation.userAmount, operation.userCurrency));
				
				aq.id(R.id.hs_cell_calculation).invisible();
				aq.id(R.id.hs_cell_calc_image).invisible();
				aq.id(R.id.hs_cell_second_line_middle_value).text(operation.fineNumber);
				aq.id(R.id.hs_cell_second_line_name).text(operation.licensePlate);
				
				aq.id(R.id.iv_icon_midvalue).getImageView().setImageResource(R.drawable.ic_history_ticket);
				
				aq.id(R.id.iv_arrow_down).invisible();

				// Restores the default clock icon and size, which the parking block changes for
				// refunds.
				ivIcon =  aq.id(R.id.iv_clock).getImageView();
				ivIcon.setImageResource(R.drawable.ic_clock);
				
				lp = ivIcon.getLayoutParams();
				lp.width = lp.height = IMAGE_SIZE_DEFAULT;
				
				break;
			}
			// Unknown types change nothing here beyond the font override.
			default :
				
				break;
		}
	}

	/**
	 * Joins money and time with a space, showing only the ones that are nonzero, e.g. money 150
	 * with time 0 shows money alone. When both are 0, both are printed as zero.
	 */
	private static String getSpendBalance (int money, String curr, int time) {
		StringBuilder builder = new StringBuilder();
		boolean isSelected = false;
		if (money != 0) {
			builder.append(UiUtils.formatMoney(money, curr));
			isSelected = true;
		}
		if (time != 0) {
			if (isSelected) {
				builder.append(" ");
			}
			builder.append(UiUtils.formatTime(time, IntegraApp.getContext()));
			isSelected = true;
		}
		if (!isSelected) {
			builder.append(UiUtils.formatMoney(0, curr));
			builder.append(" ");
			builder.append(UiUtils.formatTime(0, IntegraApp.getContext()));		
		}
		return builder.toString();
	}

	private static String getSpendTime (int time) {
		StringBuilder builder = new StringBuilder();
		builder.append("");
		builder.append(UiUtils.formatTime(Math.abs(time), IntegraApp.getContext()));
		return builder.toString();
	}	
	
	/**
	 * Adds a money equation when moneyDelta is nonzero and a time equation when timeDelta is
	 * nonzero. When both deltas are 0, it falls back to the time equation, e.g. time plus zero
	 * equals time.
	 */
	private static String getCalculation (int money, int moneyDelta, String curr, int time, int timeDelta) {
		StringBuilder builder = new StringBuilder();
		boolean isSelected = false;
		if (moneyDelta != 0) {
			builder.append(formatCalculation (money, moneyDelta, money + moneyDelta, curr));
			isSelected = true;
		}
		if (timeDelta != 0) {
			if (isSelected) {
				builder.append(" ");
			}
			builder.append(formatTimeCalculation(time, timeDelta, time + timeDelta));
			isSelected = true;
		}
		if (!isSelected) {
			builder.append(formatTimeCalculation(time, timeDelta, time + timeDelta));
		}
		return builder.toString();
	}
	
	/**
	 * Returns the time equation whether or not timeDelta is 0.
	 */
	private static String getCalculationTime	(int time, int timeDelta) {
		StringBuilder builder = new StringBuilder();
		boolean isSelected = false;
		if (timeDelta != 0) {
			builder.append(formatTimeCalculation(time, timeDelta, time + timeDelta));
			isSelected = true;
		}
		if (!isSelected) {
			builder.append(formatTimeCalculation(time, timeDelta, time + timeDelta));
		}
		return builder.toString();
	}	
	
	/**
	 * Formats "base signed-delta = total", e.g. 200 and +50 with total 250, each shown in the
	 * given currency.
	 */
	private static String formatCalculation (int money, int moneyDelta, int total, String curr) {
		return String.format("%s %s = %s", 
				UiUtils.formatMoney(money, curr),
				UiUtils.formatMoneyWithSign(moneyDelta, curr),
				UiUtils.formatMoney(total, curr));
	}
	
	/**
	 * The time form of the same equation, formatted with the app context.
	 */
	private static String formatTimeCalculation (int time, int timeDelta, int total) {
		return String.format("%s %s = %s", 
				UiUtils.formatTime(time, IntegraApp.getContext()),
				UiUtils.formatTimeWithSign(timeDelta, IntegraApp.getContext()),
				UiUtils.formatTime(total, IntegraApp.getContext()));
	}
	
    /**
     * Language ids 1, 3, 4 and 6 get a day-first pattern, e.g. id 3 gives dd/MM/yyyy - HH:mm.
     * Every other id gets month-first. Each call builds a new format with the default locale and
     * time zone.
     */
    private static DateFormat dateFormat(){
    	int languageId = LangUtils.getSystemLanguageId();
       if(languageId==1 || languageId==4 || languageId==3 || languageId==6){
    	   _format = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
       }else{
    	   _format = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
       }
        return _format;
    }
	
}
