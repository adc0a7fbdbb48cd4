/*
 * String constants for the default list, edit, view and selector pages, each in a static form and
 * a universal-id form.
 */
package hu.pridatra.webdp.model.page;

public interface DefaultPageNames {

	String LIST = "staticList";

	String EDIT = "staticEdit";
	
	String VIEW = "staticView";

	String SELECT = "staticSelector";
	
	
	String UNIV_LIST = "wdp/1610";

	String UNIV_EDIT = "wdp/edit";
	
	String UNIV_VIEW = "wdp/View";

	String UNIV_SELECT = "wdp/select";
}
