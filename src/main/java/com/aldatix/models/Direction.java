/*
 * Carries the arguments one screen passes to the next as plain fields that a caller fills through
 * setters before navigating. writeToParcel and the Parcel constructor mirror each other: each
 * field is written and read back in the same order, so a new field must go at the same place in
 * both. Booleans travel as 1 or 0, the screen type as its enum name, and the posted header through
 * Java serialization.
 */
package com.aldatix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The "params" argument of the app's screens: which item, unit, category, campaign, brand or order
 * to show, and how. The fragments of a tab page are kept in memory only and are not parcelled.
 */
public class Direction implements Parcelable {
    private String selectedItemId;
    private String unitOfMeasureCode;
    private boolean fromCamera;
    private String count;
    private ScreenType forWhat;
    private boolean forHaveYouSeenThese;
    private List<?> fragments;
    private String headerNo;
    private int lineNo;
    private String selectedCategoryId;
    private String title;
    private String brandCode;
    private PostedHeader postedHeader;
    private boolean limitedFunctionality;
    private String salesHeaderId;

    /**
     * Callers set only the fields their screen needs; the rest stay null, 0 or false.
     */
    public Direction() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; one mismatch shifts every later
     * value. The fragments list is null after this.
     */
    protected Direction(Parcel in) {
        selectedItemId = in.readString();
        unitOfMeasureCode = in.readString();
        // Any nonzero int reads as true, matching the 1 or 0 written below.
        fromCamera = in.readInt() != 0;
        count = in.readString();
        // A null name means no screen type; valueOf throws IllegalArgumentException if the stored
        // name is not a ScreenType constant.
        String screenType = in.readString();
        forWhat = screenType == null ? null : ScreenType.valueOf(screenType);
        forHaveYouSeenThese = in.readInt() != 0;
        headerNo = in.readString();
        lineNo = in.readInt();
        selectedCategoryId = in.readString();
        title = in.readString();
        brandCode = in.readString();
        // writeSerializable writes null for a missing header, and this then reads null back.
        postedHeader = (PostedHeader) in.readSerializable();
        limitedFunctionality = in.readInt() != 0;
        salesHeaderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor; keep both in step.
        dest.writeString(selectedItemId);
        dest.writeString(unitOfMeasureCode);
        dest.writeInt(fromCamera ? 1 : 0);
        dest.writeString(count);
        // The enum's name is stored, not its ordinal, so reordering ScreenType constants does not
        // change what is read back.
        dest.writeString(forWhat == null ? null : forWhat.name());
        dest.writeInt(forHaveYouSeenThese ? 1 : 0);
        dest.writeString(headerNo);
        // An unset line number travels as 0, which cannot be told apart from a real 0.
        dest.writeInt(lineNo);
        dest.writeString(selectedCategoryId);
        dest.writeString(title);
        dest.writeString(brandCode);
        dest.writeSerializable(postedHeader);
        dest.writeInt(limitedFunctionality ? 1 : 0);
        dest.writeString(salesHeaderId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild a Direction from a Parcel, for example
     * from a Bundle of screen arguments.
     */
    public static final Creator<Direction> CREATOR = new Creator<Direction>() {
        @Override
        public Direction createFromParcel(Parcel in) {
            return new Direction(in);
        }

        @Override
        public Direction[] newArray(int size) {
            // Only allocates the array; its elements stay null.
            return new Direction[size];
        }
    };

    public String getSelectedItemId() {
        return selectedItemId;
    }

    public void setSelectedItemId(String selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    public String getUnitOfMeasureCode() {
        return unitOfMeasureCode;
    }

    public void setUnitOfMeasureCode(String unitOfMeasureCode) {
        this.unitOfMeasureCode = unitOfMeasureCode;
    }

    public boolean getFromCamera() {
        return fromCamera;
    }

    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public ScreenType getForWhat() {
        return forWhat;
    }

    public void setForWhat(ScreenType forWhat) {
        this.forWhat = forWhat;
    }

    public boolean getForHaveYouSeenThese() {
        return forHaveYouSeenThese;
    }

    public void setForHaveYouSeenThese(boolean forHaveYouSeenThese) {
        this.forHaveYouSeenThese = forHaveYouSeenThese;
    }

    /**
     * Returns the list object that was set, not a copy.
     */
    public List<?> getFragments() {
        return fragments;
    }

    /**
     * Keeps the given reference, so later changes to the caller's list show through here.
     */
    public void setFragments(List<?> fragments) {
        this.fragments = fragments;
    }

    public String getHeaderNo() {
        return headerNo;
    }

    public void setHeaderNo(String headerNo) {
        this.headerNo = headerNo;
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public String getSelectedCategoryId() {
        return selectedCategoryId;
    }

    public void setSelectedCategoryId(String selectedCategoryId) {
        this.selectedCategoryId = selectedCategoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    public PostedHeader getPostedHeader() {
        return postedHeader;
    }

    public void setPostedHeader(PostedHeader postedHeader) {
        this.postedHeader = postedHeader;
    }

    /**
     * Travels through the parcel as 1 or 0, like the other flags.
     */
    public boolean getLimitedFunctionality() {
        return limitedFunctionality;
    }

    public void setLimitedFunctionality(boolean limitedFunctionality) {
        this.limitedFunctionality = limitedFunctionality;
    }

    public String getSalesHeaderId() {
        return salesHeaderId;
    }

    /**
     * The last field written and read; a new field added after it must also go after it in the
     * constructor.
     */
    public void setSalesHeaderId(String salesHeaderId) {
        this.salesHeaderId = salesHeaderId;
    }
}
