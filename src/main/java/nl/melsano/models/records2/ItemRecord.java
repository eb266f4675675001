package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * item table record object
 */
public final class ItemRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Item record fields - begin
    /*################################################################################################################*/

    /**
     * item row ID
     */
    @SerializedName("RecordGuid")
    public String recordGuid;

    /**
     * workfolder row ID
     */
    @SerializedName("RecordGuidIso")
    public String workfolderRecordGuid;

    /**
     * subassembly row ID
     */
    @SerializedName("RecordGuidSubassembly")
    public String recordGuidSubassembly;

    /**
     * parent item row ID
     */
    @SerializedName("RecordGuidParent")
    public String recordGuidParent;

    /**
     * workfolder number attributed to linked drawing
     */
    @SerializedName("iso-idt")
    public int isoIdt;

    /**
     * connection number
     */
    @SerializedName("conn-num")
    public String connNum;

    /**
     * wrksht number
     */
    @SerializedName("wrksht-num")
    public String wrkshtNum;

    /**
     * spool cde
     */
    @SerializedName("spool-cde")
    public String spoolCde;

    /**
     * item code
     */
    @SerializedName("item-cde")
    public String itemCde;

    /**
     * item main description
     */
    @SerializedName("item-des")
    public String itemDescription;

    /**
     * item primary description
     */
    @SerializedName("item1-des")
    public String item1Description;

    /**
     * item secondary description
     */
    @SerializedName("item2-des")
    public String item2Description;

    /**
     * item quantity
     */
    @SerializedName("quant")
    public String quant;

    /**
     * group item code
     */
    @SerializedName("grp-item-cde")
    public String grpItemCde;

    /**
     * Hours
     */
    @SerializedName("Hours")
    public String hours;

    /**
     * craftsman
     */
    @SerializedName("empl-stmpn")
    public String craftsman;

    /**
     * Level
     */
    @SerializedName("Level")
    public String level;

    /**
     * Item type
     */
    @SerializedName("item-type")
    public String itemType;

    /**
     * tag number
     */
    @SerializedName("tag-nr")
    public String tagNum;

    /**
     * wps
     */
    @SerializedName("wps-cde")
    public String wps;

    /**
     * tst-stat
     */
    @SerializedName("tst-stat")
    public String tstStat;

    /**
     * Icon filename
     */
    @SerializedName("FilenameIcon")
    public String iconFileName;

    /**
     * subassembly code
     */
    @SerializedName("subassembly-cde")
    public String subassemblyCde;

    /**
     * border colors
     */
    @SerializedName("Color100")
    public String color100;

    /**
     * Gson fills this from the exact JSON key ColorPending, as with color100; the value is kept as
     * a raw string and no color format is checked.
     */
    @SerializedName("ColorPending")
    public String colorPending;

    /**
     * Read from the key ColorNot100 as a raw string; it stays null when the key is absent from the
     * JSON.
     */
    @SerializedName("ColorNot100")
    public String colorNot100;

    /**
     * Read from the key ColorAlert as a raw string; it stays null when the key is absent from the
     * JSON.
     */
    @SerializedName("ColorAlert")
    public String colorAlert;

    /**
     * PhotoMandatory
     */
    @SerializedName("PhotoMandatory")
    public boolean photoMandatory;

    /**
     * Mapped from ValueExtraField; it stays null when the key is missing, and no check ties it to
     * labelExtraField.
     */
    @SerializedName("ValueExtraField")
    public String valueExtraField;

    /**
     * Mapped from LabelExtraField; it stays null when the key is missing, independently of
     * valueExtraField.
     */
    @SerializedName("LabelExtraField")
    public String labelExtraField;

    /**
     * linked drawing label for UI representation
     */
    @SerializedName("LabelAttachment")
    public String attachmentLabel;

    /**
     * linked drawing version number
     */
    @SerializedName("VersionNumAttachment")
    public int attachmentVersion;

    /**
     * linked drawing record global unique identifier
     */
    @SerializedName("RecordGuidAttachment")
    public String attachmentRecordGuid;

    /**
     * item extra search field
     */
    @SerializedName("ExtraSearch")
    public String extraSearch;

    /**
     * project row ID
     */
    public String projectRecordGuid;

    /**
     * project database name
     */
    public String projectRmtDbName;

    /**
     * item completion percentage value
     */
    @SerializedName("perc-completed")
    public Integer percentage;

    /**
     * item completion percentage slider display state
     */
    public String switchPercentageStatus;

    /**
     * item sorting sequence
     */
    @SerializedName("sort-seq")
    public int sortSeq;

    /**
     * The JSON key HideSlider fills hidePercentage. Renaming the Java field is safe, but changing
     * the annotation stops the value from being read.
     */
    @SerializedName("HideSlider")
    public boolean hidePercentage;

    /**
     * This is a primitive boolean, so a missing or null HasChild key leaves it false rather than
     * null.
     */
    @SerializedName("HasChild")
    public boolean hasChild;

    /**
     * item record delete state
     */
    @SerializedName("Deleted")
    public boolean deleted;

    /**
     * attachment download status
     */
    public int attachmentDownloadStatus;

    /**
     * internally allocated row ID
     */
    public long rowId;

    // Item record fields - end
    /*################################################################################################################*/

}
