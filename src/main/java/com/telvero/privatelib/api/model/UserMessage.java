/*
 * A user message: TicketDetails plus a read flag and a fine number under the JSON key "f".
 * UserInfo returns these from its usertick list, and getUnreadUserMessagesCount counts those whose
 * read flag is false.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class UserMessage extends TicketDetails {
    /**
     * Has no SerializedName. It starts false, which makes a message count as unread.
     */
    public boolean read;

    @SerializedName("f")
    private String fineNumber;

    /**
     * Sets the fine number and six inherited ticket fields. Currency, exchange, the amount
     * breakdown and the other inherited fields keep their defaults.
     */
    public UserMessage(String fineNumber, String date, String licensePlate, int quantity, String limit, String articleType, String articleDescription) {
        this.fineNumber = fineNumber;
        this.date = date;
        this.licensePlate = licensePlate;
        this.quantity = quantity;
        this.limit = limit;
        this.articleType = articleType;
        this.articleDescription = articleDescription;
    }

    public String getFineNumber() {
        return fineNumber;
    }

    public String getDate() {
        return date;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getLimit() {
        return limit;
    }

    public String getArticleType() {
        return articleType;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

}
