/*
 * Collects the string keys shared across the report module. These are the module name used to
 * prefix ids, the parameter names and name suffixes, and the system property keys for paging and
 * swap-file settings. It also holds the ids of list and edit components, pages, business methods
 * and translation entries.
 */
package hu.pridatra.webdp.model.report;

/**
 * Osztály melyben értelmezhetők és kerültek összegyüjtésre a Riport modulhoz és
 * a kapcsolódó spring konfigurációkhoz szükséges konstansok.
 */
public class ReportConstant {
    /**
     * Serves as a prefix for ids elsewhere; for example, DocxReport builds MODULENAME +
     * "/DocxReport/reportDocxDownloadWebMethod", which gives
     * wdpreport/DocxReport/reportDocxDownloadWebMethod.
     */
    public static final String MODULENAME = "wdpreport";

    /**
     * This and the _DS and _SR postfixes below are plain suffix strings; for a base name orders
     * they give orders_xml_data_source, orders_DS and orders_SR.
     */
    public static final String DATA_SOURCE_XML_POSTFIX = "_xml_data_source";

    public static final String DATA_SOURCE_PARAMETER_POSTFIX_SYSTEM_PROPERTY_ID = "data_source_postfix";

    public static final String DATA_SOURCE_PARAMETER_POSTFIX = "_DS";

    public static final String SUBREPORT_PARAMETER_POSTFIX = "_SR";

    public static final String APPLICATION_URL_PARAMETER_NAME = "APPLICATION_URL";

    public static final String IMAGE_URL_PARAMETER_NAME = "IMAGE_URL";

    public static final String USER_ID_PARAMETER_NAME = "USER_ID";

    public static final String USER_LOGIN_NAME_PARAMETER_NAME = "USER_LOGIN_NAME";

    public static final String USER_NAME_PARAMETER_NAME = "USER_NAME";

    public static final String USER_EMAIL_PARAMETER_NAME = "USER_EMAIL";

    public static final String SYSDATE_PARAMETER_NAME = "WDP_SYSDATE";

    public static final String CUSTOM_PARAMETER_PREFIX = "#";

    /**
     * These four constants hold setting names, not the values of the settings.
     */
    public static final String MAX_PAGES_IN_MEMORY = "report_max_pages_in_memory";

    public static final String SWAP_FILE_DIRECTORY = "report_swap_file_directory";

    public static final String SWAP_FILE_BLOCK_SIZE = "report_swap_file_block_size";

    public static final String SWAP_FILE_GROW_COUNT = "report_swap_file_grow_count";

    /**
     * Component, page and business-method keys use lower snake case, unlike the upper-case
     * parameter names above.
     */
    public static final String REPORT_LIST_COMPONENT = "report_list_component";

    public static final String REPORT_CONFIG_LIST_COMPONENT = "report_config_list_component";

    public static final String SUBREPORT_LIST_COMPONENT = "subreport_list_component";

    public static final String REPORTDATASOURCE_LIST_COMPONENT = "reportdatasource_list_component";

    public static final String REPORT_EDIT_COMPONENT = "report_edit_component";

    public static final String SUBREPORT_EDIT_COMPONENT = "subreport_edit_component";

    public static final String REPORTDATASOURCE_EDIT_COMPONENT = "reportdatasource_edit_component";

    public static final String REPORTDATASOURCE_JPQL_EDIT_COMPONENT = "reportdatasource_jpql_edit_component";

    public static final String REPORTDATASOURCE_PARAMETER_EDIT_COMPONENT = "reportdatasource_parameter_edit_component";

    /**
     * Kept as a fully qualified class name in a string, so this class has no compile-time
     * dependency on that component class.
     */
    public static final String REPORT_AND_DATASOURCE_PAGE_COMPONENT_CONTAINER_CLASS_NAME = "hu.pridatra.reportweb.components.ReportAndDataSourcePageComponentContainer";

    public final static String REPORT_LIST_PAGE = "report_list_page";

    public final static String REPORTDATASOURCE_JPQL_EDIT_PAGE = "reportdatasource_jpql_edit_page";

    public final static String REPORTDATASOURCE_PARAMETER_EDIT_PAGE = "reportdatasource_parameter_edit_page";

    /**
     * This and the other wdpreport/ ids below are written as literals rather than built from
     * MODULENAME, so changing MODULENAME does not update them.
     */
    public static final String REPORT_LIST_PAGE_NAME = "wdpreport/reportListPage";

    public static final String ALL_REPORT_LIST_PAGE_NAME = "wdpreport/allReportListPage";

    public final static String REPORT_PRINT_BUSINESS_METHOD = "report_print_business_method";

    public static final String CREATE_ALL_DATA_SOURCES_XML_BUSINESS_METHOD = "create_all_data_sources_xml_business_method";

    public static final String CREATE_DATA_SOURCE_XML_BUSINESS_METHOD = "create_data_source_xml_business_method";

    public static final String PARAMETER_REPORTID = "reportId";

    public static final String PARAMETER_MANUAL_CHOICE = "manual_choice";

    public static final String PARAMETER_CUSTOM_PARAMETER_HANDLING = "custom_parameter_handling";

    public static final String PRINTABLE_REPORT = "wdpreport/printableReport";

    public static final String MANUAL_CHOICE_UNIV = "wdpreport/manualChoice";

    public static final String CUSTOM_PARAMTER_HANDLING_UNIV = "wdpreport/customParameterHandling";

    public static final String REPORT_PRINTING = "wdpreport/reportPrinting";

    public static final String JPQL_EDIT_TRANSITION_PRE_CONDITION_ID = "reportDataSourceJpqlEdit";

}
