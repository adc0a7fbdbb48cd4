/*
 * Tests the card list, kanban and pivot data source beans over the document entity. Each test
 * saves its documents under one fresh file name and filters on that name, so only its own rows
 * count, whatever other tests leave in the database. The card list test checks paging against the
 * total count. The kanban test checks categories chosen by a saved rule. The two pivot tests check
 * value-based and field-based row layouts, with counts and maxima per title column.
 */
package hu.pridatra.webdp.ejb.businessentity;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cardlistdatasource.CardListContent;
import hu.pridatra.webdp.api.cardlistdatasource.CardListDataSourceContext;
import hu.pridatra.webdp.api.cardlistdatasource.CardListDataSourceManagerRemote;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.kanbandatasource.KanbanContent;
import hu.pridatra.webdp.api.kanbandatasource.KanbanDataSourceContext;
import hu.pridatra.webdp.api.kanbandatasource.KanbanDataSourceManagerRemote;
import hu.pridatra.webdp.api.pivotdatasource.PivotContent;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSourceContext;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSourceManagerRemote;
import hu.pridatra.webdp.api.pivotdatasource.PivotRow;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.component.pivot.CalculationType;
import hu.pridatra.webdp.model.component.pivot.FieldBasedRowPivotStructure;
import hu.pridatra.webdp.model.component.pivot.ValueBasedRowPivotStructure;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleEntityType;
import hu.pridatra.webdp.model.user.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Card list, kanban and pivot contents over the documents of one unique file name. */
public class ViewDataSourceManagerTest {

    /**
     * Descriptor id of the document entity, which every data source call takes as its entity.
     */
    private static final String ENTITY = "wdp/DocumentEntity";

    /**
     * Starts the container if needed, then saves one document per title, all under the same unique
     * file name. It returns that name for filtering.
     */
    private static String saveDocuments(String... titles) throws Exception {
        WebdpContainer.initialized();
        String fileName = "view-" + System.nanoTime() + ".txt";
        for (String title : titles) {
            DocumentEntity document = new DocumentEntity();
            document.setFileName(fileName);
            document.setTitle(title);
            WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }
        return fileName;
    }

    /**
     * A single equality filter on fileName that limits a query to the documents of one test.
     */
    private static java.util.Collection<Filter> fileNameIs(String fileName) {
        return Collections.<Filter> singletonList(new Compare.Equal("fileName", fileName));
    }

    @Test
    public void cardListCountsAllMatchesButReturnsOnlyTheFirstPage() throws Exception {
        String fileName = saveDocuments("a", "b", "c");
        CardListDataSourceContext context = new CardListDataSourceContext(User.SYSTEM_USER, "en", ENTITY, Arrays.asList("id", "title"));
        context.setFilters(fileNameIs(fileName));
        // With 3 matching documents and a page size of 2, the count still reports all 3 while only
        // 2 records come back.
        context.setItemsSize(2);

        CardListContent content = WebdpContainer.<CardListDataSourceManagerRemote> remote("CardListDataSourceManagerBean").getCardListContent(context);
        assertEquals(3, content.getCount());
        assertEquals(2, content.getRecords().size());
    }

    @Test
    public void kanbanRecordsGetTheCategoryTheirRulePicks() throws Exception {
        String fileName = saveDocuments("todo", "done");
        // The rule expression gives category 2 for the title "done" and 1 for anything else. Its
        // reference name is unique for each run.
        RuleEntity rule = new RuleEntity("kanbanCategory" + System.nanoTime(), "kanbanCategory", null, "mainEntity.title == 'done' ? 2 : 1");
        // The rule is bound to the document descriptor and saved as a runnable generic technical
        // rule before the kanban bean picks it by its reference name.
        rule.setParentBusinessEntity(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById(ENTITY));
        rule.setType(RuleType.GENERIC_RULE);
        rule.setStructureType(RuleEntityType.TechnicalRule);
        rule.setRunnable(true);
        WebdpContainer.<RuleDataManagerRemote> remote("RuleDataManagerBean").saveRule(rule, new MethodExecutionContext(User.SYSTEM_USER));

        KanbanDataSourceContext context = new KanbanDataSourceContext(User.SYSTEM_USER, "en", ENTITY, Arrays.asList("id", "businessEntityDescriptorId", "title"));
        context.setFilters(fileNameIs(fileName));
        // The category picker is selected by rule reference name.
        context.setCategoryPickerRuleName(rule.getReferenceName());
        KanbanContent content = WebdpContainer.<KanbanDataSourceManagerRemote> remote("KanbanDataSourceManagerBean").getKanbanContent(context);

        assertEquals(2, content.getRecords().size());
        Map<String, Integer> categoryByTitle = new HashMap<>();
        for (int i = 0; i < content.getRecords().size(); i++) {
            categoryByTitle.put(String.valueOf(Arrays.asList(content.getRecords().get(i)).contains("done")), content.getCategories().get(i));
        }
        assertEquals(Integer.valueOf(2), categoryByTitle.get("true"));
        assertEquals(Integer.valueOf(1), categoryByTitle.get("false"));
    }

    @Test
    public void valueBasedPivotCountsPerRowAndColumnValue() throws Exception {
        // Titles x, x, y under one file name give one pivot row keyed by that file name, with one
        // column per title. Counting ids yields 2 under x and 1 under y.
        String fileName = saveDocuments("x", "x", "y");
        ValueBasedRowPivotStructure structure = new ValueBasedRowPivotStructure();
        structure.setRowField("fileName");
        structure.setColumnLabels("title");
        structure.setValueField("id");
        structure.setCalculationType(CalculationType.COUNT);
        PivotDataSourceContext context = new PivotDataSourceContext(User.SYSTEM_USER, "en");
        context.setFilters(fileNameIs(fileName));

        PivotContent content = WebdpContainer.<PivotDataSourceManagerRemote> remote("PivotDataSourceManagerBean")
                .getValueBasedRowPivotContent(context, structure, ENTITY);
        assertEquals(1, content.getRows().size());
        PivotRow row = content.getRows().get(0);
        assertEquals(fileName, row.getRowFieldValue());
        assertEquals(2L, ((Number) row.getFieldValues().get("x")).longValue());
        assertEquals(1L, ((Number) row.getFieldValues().get("y")).longValue());
    }

    @Test
    public void fieldBasedPivotHasOneRowPerFieldAndOneColumnPerLabel() throws Exception {
        // The same three documents give one row per listed field in the order given. The id row
        // counts 2 under x. The fileName row takes the maximum file name, which under y is the
        // shared name itself.
        String fileName = saveDocuments("x", "x", "y");
        FieldBasedRowPivotStructure structure = new FieldBasedRowPivotStructure();
        structure.setColumnLabels("title");
        structure.setRowFields(Arrays.asList("id", "fileName"));
        Map<String, CalculationType> calculations = new HashMap<>();
        calculations.put("id", CalculationType.COUNT);
        calculations.put("fileName", CalculationType.MAX);
        structure.setCalculationTypes(calculations);
        PivotDataSourceContext context = new PivotDataSourceContext(User.SYSTEM_USER, "en");
        context.setFilters(fileNameIs(fileName));

        PivotContent content = WebdpContainer.<PivotDataSourceManagerRemote> remote("PivotDataSourceManagerBean")
                .getFieldBasedRowPivotContent(context, structure, ENTITY);
        assertEquals(Arrays.asList("id", "fileName"), Arrays.asList(content.getRows().get(0).getRowFieldValue(), content.getRows().get(1).getRowFieldValue()));
        assertEquals(2L, ((Number) content.getRows().get(0).getFieldValues().get("x")).longValue());
        assertEquals(fileName, content.getRows().get(1).getFieldValues().get("y"));
    }
}
