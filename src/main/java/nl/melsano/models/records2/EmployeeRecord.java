package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * employee table record object
 */
public final class EmployeeRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Employee record fields - begin
    /*################################################################################################################*/

    /**
     * employee row ID
     */
    @SerializedName("RecordGuid")
    private String recordGuid;

    /**
     * employee sorting order
     */
    @SerializedName("sort-seq")
    private int sortSeq;

    /**
     * employee code
     */
    @SerializedName("empl-cde")
    public String employeeCode;

    /**
     * employee surname
     */
    @SerializedName("surname")
    public String surname;

    // Employee record fields - end
    /*################################################################################################################*/

}
