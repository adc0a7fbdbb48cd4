package hu.pridatra.webdp.mobile.api.model;

import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of list rows. Each row holds its values in the order of fields.
 */
public class ListPageDataDTO extends PagedResultDTO<Object[]> {

    private List<String> fields;
    /**
     * Starts as an empty list so buttons can be added directly; callers set it to null when no
     * buttons are sent.
     */
    private List<ButtonDTO> buttons = new ArrayList<>();
    private List<UIModificationDTO> uiModifications;

    public ListPageDataDTO() {
    }

    public ListPageDataDTO(List<Object[]> result, Integer offset, Integer limit, Integer size, Integer total) {
        super(result, offset, limit, size, total);
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<ButtonDTO> getButtons() {
        return buttons;
    }

    public void setButtons(List<ButtonDTO> buttons) {
        this.buttons = buttons;
    }

    public List<UIModificationDTO> getUiModifications() {
        return uiModifications;
    }

    public void setUiModifications(List<UIModificationDTO> uiModifications) {
        this.uiModifications = uiModifications;
    }
}
