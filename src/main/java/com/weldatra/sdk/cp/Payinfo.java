/*
 * Describes a purchase as set field by field through its setters, and flattens to a Parcel and
 * back. writeToParcel and the Parcel constructor must list the ten fields in the same order and
 * with the same types, because a Parcel carries no field names.
 */
package com.weldatra.sdk.cp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One purchase as the game asks for it. Parcelable, since the cashier receives it in an Intent.
 */
public class Payinfo implements Parcelable {
    private String cpOrderId;
    private String productId;
    private String productName;
    /**
     * The price as the game states it, in whole currency units and as a float; DomesticSdk narrows
     * a double to fit.
     */
    private float amount;
    private String serverName;
    private String serverId;
    private String roleName;
    private String roleId;
    private int roleLevel;
    private String extend;

    public Payinfo() {
    }

    /**
     * The read order mirrors writeToParcel exactly; adding a field means adding it at the same
     * position in both.
     */
    protected Payinfo(Parcel in) {
        cpOrderId = in.readString();
        productId = in.readString();
        productName = in.readString();
        amount = in.readFloat();
        serverName = in.readString();
        serverId = in.readString();
        roleName = in.readString();
        roleId = in.readString();
        roleLevel = in.readInt();
        extend = in.readString();
    }

    /**
     * Android finds this static CREATOR by name to rebuild a Payinfo from an Intent extra.
     */
    public static final Creator<Payinfo> CREATOR = new Creator<Payinfo>() {
        @Override
        public Payinfo createFromParcel(Parcel in) {
            return new Payinfo(in);
        }

        @Override
        public Payinfo[] newArray(int size) {
            return new Payinfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null and come back as null when read.
        dest.writeString(cpOrderId);
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeFloat(amount);
        dest.writeString(serverName);
        dest.writeString(serverId);
        dest.writeString(roleName);
        dest.writeString(roleId);
        dest.writeInt(roleLevel);
        dest.writeString(extend);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
