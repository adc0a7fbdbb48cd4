/*
 * Holds string keys for the email list and edit components, their pages and page methods, and the
 * business methods that save and send an email.
 */
package hu.pridatra.webdp.api.email;

public class EmailConstants {
    public static final String EMAIL_LIST_COMPONENT = "email_list_component";
    public static final String EMAIL_EDIT_COMPONENT = "email_edit_component";
    public static final String EMAIL_LIST_PAGE = "email_list_page";
    public static final String EMAIL_EDIT_PAGE = "email_edit_page";
    public static final String EMAIL_LIST_PAGE_METHOD = "email_list_page_method";
    public static final String EMAIL_EDIT_PAGE_METHOD = "email_edit_page_method";
    public static final String EMAIL_SAVE_BUSINESS_METHOD = "email_save_business_method";
    public static final String EMAIL_SEND_BUSINESS_METHOD = "email_send_business_method";


}
