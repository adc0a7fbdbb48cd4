package hu.pridatra.webdp.model.constants;

/**
 * Holds only constants; the private constructor keeps it from being instantiated.
 */
public final class WebdpDocumentConstant {

    private WebdpDocumentConstant() {

    }

    /**
     * Prefix of the web method ids below. Each id is this descriptor id, a slash and the method
     * key, e.g. "wdp/DocumentEntity/showDocumentWebMethod".
     */
    public static final String DOCUMENT_DESCRIPTOR_ID = WebdpModuleConstant.MODULENAME + "/DocumentEntity";


    /**
     * A dokumentum típust tartalmazó kódszótár neve.
     */
    public static final String DOCUMENT_TYPE_CODE_BASE_ID = WebdpModuleConstant.MODULENAME + "/docType";


    /**
     * A dokumentum feltöltés webmetódusának kulcsa.
     */
    public static final String MULTIPLE_DOCUMENT_UPLOAD_WEB_METHOD_KEY = "multipleDocumentUploadWebMethod";

    /**
     * A dokumentum letöltés webmetódusának kulcsa.
     */
    public static final String DOWNLOAD_DOCUMENT_WEB_METHOD_KEY = "downloadDocumentWebMethod";

    /**
     * A dokumentum megjelenítés webmetódusának kulcsa.
     */
    public static final String SHOW_DOCUMENT_WEB_METHOD_KEY = "showDocumentWebMethod";

    /**
     * A dokumentum megjelenítőt definiáló webmetódus azonosítója.
     */
    public static final String SHOW_DOCUMENT_WEB_METHOD_ID =
            DOCUMENT_DESCRIPTOR_ID + "/" + SHOW_DOCUMENT_WEB_METHOD_KEY;

    /**
     * A dokumentum feltöltő webmetódus azonosítója.
     */
    public static final String MULTIPLE_DOCUMENT_UPLOAD_WEB_METHOD_ID =
            DOCUMENT_DESCRIPTOR_ID + "/" + MULTIPLE_DOCUMENT_UPLOAD_WEB_METHOD_KEY;


    /*
     * A dokumentum tulajdonságokhoz tartozó azonosítók
     */
    public static final String LANGUAGE_PROPERTY_ID = "language";
    /**
     * Property ids are plain field names without the module prefix, unlike the descriptor and code
     * base ids above.
     */
    public static final String VERSION_PROPERTY_ID = "version";
    public static final String DOCUMENTLINK_PROPERTY_ID = "documentLink";
    public static final String METADATA_PROPERTY_ID = "metaData";
    public static final String FILENAME_PROPERTY_ID = "fileName";
    public static final String REPORTDOCUMENT_PROPERTY_ID = "reportDocument";

    // DocumentComponent konstansok
    public static final String DOCUMENT_GRID_COMPONENT_NAME = "WebdpDocumentGridComponent";
    /**
     * Grid component names carry no module prefix either.
     */
    public static final String REPORT_DOCUMENT_GRID_COMPONENT_NAME = "WebdpReportDocumentGridComponent";
    /**
     * Az alkalmazás config-ban definiálandó paraméter, mely arra szolgál, hogy engedélyezzük-e több dokumentum
     * egy időben történő feltöltését a documentGrid-en.
     */
    public static final String MULTI_DOC_UPLOAD_ENABLED_KEY = "multiDocUploadEnabled";

}
