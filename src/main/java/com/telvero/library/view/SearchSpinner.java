/*
 * Combines a Spinner and an AutoCompleteTextView in one layout and shows only one at a time: the
 * search button toggles between them, while picking a suggestion, losing focus or submitting an
 * empty search returns to the spinner. A chosen suggestion is mapped to a spinner row by reading
 * the property named by searchPropertyName from each spinner item and comparing it to the text.
 * The suggestion drop-down uses one set of height and offsets while the text box has focus and
 * another otherwise, each scaled by screen density. Spinner selections are forwarded to the public
 * OnItemSelectedListener.
 */
package com.telvero.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.utilslib.ClassUtils;

public class SearchSpinner extends LinearLayout {
	
	/**
	 * Receives the position each time the inner Spinner reports a selection, including one set by
	 * matching a search suggestion.
	 */
	public interface OnItemSelectedListener{
		void OnItemSelected(View v, int position);
	}
	
	public interface OnShowSearchBoxListener{
		void onShow(View v);
	}
	
	public interface OnShowComboBoxListener{
		void onShow(View v);
	}
	
	private ImageView mSearchButton;
	private Spinner mSpinner;
	private AutoCompleteTextView mEditText;
		
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnShowSearchBoxListener mOnShowSearchBoxListener;
	private OnShowComboBoxListener mOnShowComboBoxListener;
	
	/**
	 * Drop-down height and offsets used while the keyboard is hidden; the WithScreenKeyboard trio
	 * applies while the text box has focus. Each is multiplied by display density before use, so
	 * 300 at density 2.0 becomes 600 px.
	 */
	private int mSearchResultsPanelHeight;
	private int mSearchResultsPanelVerticalOffset;
	private int mSearchResultsPanelHorizontalOffset;
	private int mSearchResultsPanelHeightWithScreenKeyboard;
	private int mSearchResultsPanelVerticalOffsetWithScreenKeyboard;
	private int mSearchResultsPanelHorizontalOffsetWithScreenKeyboard;
	
	/**
	 * Drawable resource set on the search button in onFinishInflate.
	 */
	private int mSearchButtonIcon;
	private int mSearchButtonIconHeight;
	private int mSearchButtonIconWidth;
	
	/**
	 * Name of the property read from each spinner item to match the chosen suggestion; null when
	 * the attribute is unset.
	 */
	private String mSearchPropertyName;
	
	private OnClickListener mSearchButtonClickListener = new OnClickListener(){
        public void onClick(View v) {
        	// A GONE spinner means the search box is showing, so a click switches back; otherwise
        	// it opens the search box.
        	if(mSpinner.getVisibility() == View.GONE){
        		showCombo();
        	}else{
        		showSearchBox();
        	}
        }
    };
	
    private OnFocusChangeListener mEditTextOnFocusChangeListener = new OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) { 
        	DisplayMetrics metrics = getResources().getDisplayMetrics();
        	// Gaining focus forces the keyboard up and switches the drop-down to the keyboard-on
        	// sizes, 150 instead of 300 high by default.
        	if(hasFocus){
                InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        		mEditText.setDropDownHeight((int) (metrics.density * mSearchResultsPanelHeightWithScreenKeyboard));
        		mEditText.setDropDownVerticalOffset((int) (metrics.density * mSearchResultsPanelVerticalOffsetWithScreenKeyboard));
        		mEditText.setDropDownHorizontalOffset((int) (metrics.density * mSearchResultsPanelHorizontalOffsetWithScreenKeyboard));
        	}
        	else{
        		// Losing focus hides the keyboard, restores the keyboard-off sizes and goes back
        		// to the spinner.
        		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	    mEditText.setDropDownHeight((int) (metrics.density * mSearchResultsPanelHeight));
        		mEditText.setDropDownVerticalOffset((int) (metrics.density * mSearchResultsPanelVerticalOffset));
        		mEditText.setDropDownHorizontalOffset((int) (metrics.density * mSearchResultsPanelHorizontalOffset));
        		showCombo();
        	}
        }
    };
    
    
    private AdapterView.OnItemClickListener mEditTextOnItemClickClistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        	// AutoCompleteTextView has already put the clicked suggestion into the box, so that
        	// text is matched rather than the click position.
        	String selectedValue = mEditText.getText().toString();
        	SpinnerAdapter adapter = mSpinner.getAdapter();
        	int properPosition = 0;
        	// properPosition counts the items passed before the first match; for items A, B, C and
        	// text B the loop stops at 1.
        	for(int i = 0; i < adapter.getCount(); i++){
        		Object objectItem = adapter.getItem(i);
        		// The property is first read as a field, and when that gives null the same name is
        		// passed to ClassUtils.executeMethod on the item.
        		Object value = ClassUtils.getValueOfField(mSearchPropertyName,objectItem);
        		if(value == null){
        			value = ClassUtils.executeMethod(objectItem, mSearchPropertyName, null, null);
        		}
    			
        		// The value is cast to String, so the property must yield a String.
        		if(value != null && ((String)value).equals(selectedValue))
        			break;
        		
        		properPosition++;
        	}
        
        	// With no match properPosition equals the count and the spinner falls back to row 0;
        	// either way the spinner is shown again.
        	if(properPosition < adapter.getCount()){
        		mSpinner.setSelection(properPosition);
                showCombo();        		
        	}else{
        		mSpinner.setSelection(0);
            	showCombo();
        	}
        	
        }
    };
    
    private TextView.OnEditorActionListener mEditTextOnEditorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	DisplayMetrics metrics = getResources().getDisplayMetrics();
        	// Any editor action restores the keyboard-off sizes and hides the keyboard, but only
        	// an empty box returns to the spinner; returning true consumes the action.
        	mEditText.setDropDownHeight((int) (metrics.density * mSearchResultsPanelHeight));
    		mEditText.setDropDownVerticalOffset((int) (metrics.density * mSearchResultsPanelVerticalOffset));
    		mEditText.setDropDownHorizontalOffset((int) (metrics.density * mSearchResultsPanelHorizontalOffset));
    		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);  
    	    if(mEditText.getText().toString().equals(""))
				showCombo();
        	return true;
        }
    };
    
    private AdapterView.OnItemSelectedListener mSpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Selections made by the user or by setSelection both reach the public listener.
			selectedItem(position);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	};
	
	public void setOnShowSearchBoxListener(OnShowSearchBoxListener listener){
		mOnShowSearchBoxListener = listener;
	}
	
	public void setOnShowComboBoxListener(OnShowComboBoxListener listener){
		mOnShowComboBoxListener = listener;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		mOnItemSelectedListener = listener;
	}
	
	/**
	 * The spinner's items are what search text is matched against, while the text box's adapter
	 * only supplies suggestions; matching is by value, so the two lists need not share order.
	 */
	public void setAdapter(ArrayAdapter comboAdapter, ArrayAdapter editTextAdapter){
		mSpinner.setAdapter(comboAdapter);
		mEditText.setAdapter(editTextAdapter);
	}
	
	public void setSelection(int position){
		mSpinner.setSelection(position);
	}
		
	/**
	 * Sizes and offsets are read as plain integers and the icon as a reference, with the defaults
	 * below used when an attribute is unset. The TypedArray is recycled even if inflation throws.
	 */
	public SearchSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SearchSpinner, 0, 0);
		
		try {
			// These values are multiplied by density where used; a negative vertical offset such
			// as -125 places the drop-down above its anchor.
			mSearchResultsPanelVerticalOffset = a.getInteger(R.styleable.SearchSpinner_searchResultsPanelVerticalOffset, -125);
			mSearchResultsPanelHorizontalOffset = a.getInteger(R.styleable.SearchSpinner_searchResultsPanelHorizontalOffset, 275);
			mSearchResultsPanelVerticalOffsetWithScreenKeyboard = a.getInteger(R.styleable.SearchSpinner_searchResultsPanelVerticalOffsetWithScreenKeyboard, -20);
			mSearchResultsPanelHorizontalOffsetWithScreenKeyboard = a.getInteger(R.styleable.SearchSpinner_searchResultsPanelHorizontalOffsetWithScreenKeyboard, 275);
			mSearchResultsPanelHeight = a.getInteger(R.styleable.SearchSpinner_searchResultsPanelHeight, 300); 
			mSearchResultsPanelHeightWithScreenKeyboard = a.getInteger(R.styleable.SearchSpinner_searchResultsPanelHeightWithScreenKeyboard, 150);
			// Read as a drawable reference, defaulting to ic_search.
			mSearchButtonIcon = a.getResourceId(R.styleable.SearchSpinner_searchButtonIcon, R.drawable.ic_search);
			mSearchButtonIconHeight = a.getInteger(R.styleable.SearchSpinner_searchButtonIconHeight, 25);
			mSearchButtonIconWidth = a.getInteger(R.styleable.SearchSpinner_searchButtonIconWidth, 25);
			mSearchPropertyName = a.getString(R.styleable.SearchSpinner_searchPropertyName);
			
			// Inflating the child layout here lets onFinishInflate find the button, spinner and
			// text box by id; onFinishInflate only runs when this view itself comes from XML, so
			// built in code those fields stay null.
			init(context);
		} finally {
			a.recycle();
		}
	}
	
	@Override
	public void onFinishInflate(){
		super.onFinishInflate();
    	this.mSearchButton = (ImageView)this.findViewById(R.id.button_search);
    	this.mSearchButton.setImageResource(mSearchButtonIcon);
    	this.mSpinner = (Spinner)this.findViewById(R.id.spinner);
    	this.mEditText = (AutoCompleteTextView)this.findViewById(R.id.autoCompleteTextView);
    	// This sets the raw offset without density scaling; the focus listener replaces it with a
    	// scaled value on the first focus change.
    	this.mEditText.setDropDownVerticalOffset(mSearchResultsPanelVerticalOffsetWithScreenKeyboard);
    	
    	// Starts in spinner mode with the search box hidden.
    	showCombo();
    	
    	this.mSearchButton.setOnClickListener(mSearchButtonClickListener);
    	this.mEditText.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
    	this.mEditText.setOnEditorActionListener(mEditTextOnEditorActionListener);
    	this.mEditText.setOnItemClickListener(mEditTextOnItemClickClistener);
    	this.mSpinner.setOnItemSelectedListener(mSpinnerOnItemSelectedListener);
	}
	
	
	private void init(Context context){
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.search_spinner, this);		
	}
	
	private void showCombo(){
		this.mSpinner.setVisibility(VISIBLE);
    	this.mEditText.setVisibility(GONE);
    	if(mOnShowComboBoxListener!= null)
    		mOnShowComboBoxListener.onShow(this);
	}
	
	private void showSearchBox(){
		this.mSpinner.setVisibility(GONE);
    	this.mEditText.setVisibility(VISIBLE);
    	// Clearing the text starts each search empty, and requestFocus fires the focus listener
    	// that raises the keyboard.
    	this.mEditText.setText("");
    	this.mEditText.requestFocus();
    	if(mOnShowSearchBoxListener!= null)
    		mOnShowSearchBoxListener.onShow(this);
	}
	
	private void selectedItem(int position){
    	if(mOnItemSelectedListener != null)
    		mOnItemSelectedListener.OnItemSelected(this, position);
	}
}
