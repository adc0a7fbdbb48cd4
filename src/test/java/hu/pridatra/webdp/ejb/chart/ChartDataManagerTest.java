/*
 * Tests the chart data manager's aggregations over DocumentEntity rows: rate counts per group,
 * counts per month, per month and group, per group pair, and bubble sizes per group triple. It
 * also covers caching and per-user default filters. Rows are saved through DocumentManager as the
 * system user, mostly with file names made unique by System.nanoTime, so counts from other tests
 * do not mix in. The boolean before the user argument decides whether data is recomputed or may be
 * served from cache: with true the tests see fresh counts, with false a cached result until
 * entityFilterChanged is called.
 */
package hu.pridatra.webdp.ejb.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.chart.ChartDataManagerRemote;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.FilterEntityType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.chart.ChartTimeUnit;
import hu.pridatra.webdp.model.chart.DoubleRateChartModel;
import hu.pridatra.webdp.model.chart.GroupedTimeChartModel;
import hu.pridatra.webdp.model.chart.RateChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModel;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class ChartDataManagerTest {

    /**
     * Saves a document with only its file name set. The file name is the field the rate tests
     * group by.
     */
    private static void saveDocument(String fileName) throws Exception {
        DocumentEntity document = new DocumentEntity();
        document.setFileName(fileName);
        WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
    }

    /**
     * Initializes the container before any bean lookup, then returns the descriptor with id
     * wdp/DocumentEntity.
     */
    private static BusinessEntityDescriptor documents() throws Exception {
        WebdpContainer.initialized();
        return WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/DocumentEntity");
    }

    @Test
    public void rateChartCountsRowsPerGroupAndServesRepeatsFromTheCache() throws Exception {
        BusinessEntityDescriptor descriptor = documents();
        String name = "chart-" + System.nanoTime() + ".txt";
        saveDocument(name);
        saveDocument(name);
        RateChartModel model = new RateChartModel();
        model.setGroupByField("fileName");
        model.setRefreshDataTime(60);
        ChartDataManagerRemote charts = WebdpContainer.remote("ChartDataManagerBean");

        // The map is keyed by the grouped field's value, so two saves under one unique name give a
        // count of 2. This first call also fills the cache, which is why a last update time exists
        // afterwards.
        Map<String, BigDecimal> counts = charts.getRateChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER);
        assertEquals(new BigDecimal(2), counts.get(name));
        assertNotNull(charts.getLastCacheUpdateTime(model, descriptor, null));

        saveDocument(name);
        // Trace of the cache: a third row is saved, but with false the cached count 2 is returned.
        // With true the count is recomputed to 3, which also refreshes the cache.
        assertEquals(new BigDecimal(2), charts.getRateChartData(model, descriptor, null, null, null, false, User.SYSTEM_USER).get(name));
        assertEquals(new BigDecimal(3), charts.getRateChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER).get(name));

        saveDocument(name);
        // The fourth save is visible with false only because entityFilterChanged drops the cached
        // chart data first.
        charts.entityFilterChanged("anyFilter");
        assertEquals(new BigDecimal(4), charts.getRateChartData(model, descriptor, null, null, null, false, User.SYSTEM_USER).get(name));
    }

    @Test
    public void chartWithAPerUserDefaultFilterCountsTheRowsOfEachUser() throws Exception {
        BusinessEntityDescriptor descriptor = documents();
        EntityFilterEntity filter = new EntityFilterEntity();
        filter.setReferenceName("chartOwnDocuments" + System.nanoTime());
        filter.setDisplayNameUniv("wdp/chartOwnDocuments");
        filter.setFilterType(FilterEntityType.TECHNICAL);
        // The filter compares fileName with the current user's login name, so each user counts
        // only documents named after their own login.
        filter.setFilterContent("fileName == $user.loginName");
        filter.setBusinessEntityDescriptor(descriptor);
        filter = WebdpContainer.<EntityFilterDataManagerRemote> remote("EntityFilterDataManagerBean")
                .saveEntityFilter(filter, new MethodExecutionContext(User.SYSTEM_USER));

        User other = new User();
        other.setState(DefaultStateMachine.Status.CREATED.toString());
        other.setName("Chart User");
        other.setLoginName("chartuser" + System.nanoTime());
        other.setPassword("123");
        other.setPassword2("123");
        other.setActive(true);
        other.setLanguageCode("en");
        other.setBusinessEntityDescriptorId(other.getBusinessEntityDescriptorId());
        TransitionExecutionContext create = new TransitionExecutionContext(User.SYSTEM_USER);
        create.setTransitionId("create");
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        // The user is saved through the create transition with the system user as executor.
        other = users.saveUser(other, new MethodExecutionContext(User.SYSTEM_USER, create));
        // One document is named after admin's login and one after the new user's, giving each user
        // exactly one matching row.
        saveDocument("admin");
        saveDocument(other.getLoginName());

        RateChartModel model = new RateChartModel();
        model.setGroupByField("fileName");
        model.setRefreshDataTime(60);
        model.setDefaultEntityFilterId(filter.getId());
        ChartDataManagerRemote charts = WebdpContainer.remote("ChartDataManagerBean");

        // Admin's result must not contain the other user's file name. The other user's call uses
        // false, so the test also expects it not to return admin's cached data.
        Map<String, BigDecimal> ofAdmin = charts.getRateChartData(model, descriptor, null, null, null, true, users.findUserByLoginName("admin").getId());
        assertNull(ofAdmin.get(other.getLoginName()));
        Map<String, BigDecimal> ofOther = charts.getRateChartData(model, descriptor, null, null, null, false, other.getId());
        assertEquals(new BigDecimal(1), ofOther.get(other.getLoginName()));
        assertNull(ofOther.get("admin"));
    }

    @Test
    public void timeChartCountsRowsPerMonth() throws Exception {
        final BusinessEntityDescriptor descriptor = documents();
        final TimeChartModel model = new TimeChartModel();
        model.setTimeField("createTime");
        model.setTimeUnit(ChartTimeUnit.MONTH);
        model.setRefreshDataTime(60);
        final ChartDataManagerRemote charts = WebdpContainer.remote("ChartDataManagerBean");
        // Months are keyed in yyyy/MM form. Documents saved now fall into the current month via
        // their createTime.
        final String month = new SimpleDateFormat("yyyy/MM").format(new Date());

        saveDocument("timeChart.txt");
        // A document is saved before the first read, so the current month's key exists and before
        // is not null when add is called. Comparing the difference keeps the test independent of
        // rows other tests saved this month.
        BigDecimal before = charts.getTimeChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER).get(month);
        saveDocument("timeChart.txt");
        assertEquals(before.add(BigDecimal.ONE), charts.getTimeChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER).get(month));
    }

    @Test
    public void groupedTimeChartCountsRowsPerGroupAndMonth() throws Exception {
        final BusinessEntityDescriptor descriptor = documents();
        final String name = "chart3-" + System.nanoTime() + ".txt";
        final GroupedTimeChartModel model = new GroupedTimeChartModel();
        model.setGroupByField("fileName");
        model.setTimeField("createTime");
        model.setTimeUnit(ChartTimeUnit.MONTH);
        model.setRefreshDataTime(60);
        final String month = new SimpleDateFormat("yyyy/MM").format(new Date());

        saveDocument(name);
        saveDocument(name);
        Map<String, Map<String, BigDecimal>> data = WebdpContainer.<ChartDataManagerRemote> remote("ChartDataManagerBean")
                .getGroupedTimeChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER);
        // The outer key is the month and the inner key the group value.
        assertEquals(new BigDecimal(2), data.get(month).get(name));
    }

    @Test
    public void doubleRateChartCountsPerGroupPair() throws Exception {
        BusinessEntityDescriptor descriptor = documents();
        String name = "chart2-" + System.nanoTime() + ".txt";
        // Titles a, a, b under one file name give a count of 2 for a and 1 for b.
        for (String title : new String[] {"a", "a", "b"}) {
            DocumentEntity document = new DocumentEntity();
            document.setFileName(name);
            document.setTitle(title);
            WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }
        DoubleRateChartModel model = new DoubleRateChartModel();
        model.setPrimaryGroupingField("fileName");
        model.setGroupByField("title");
        model.setRefreshDataTime(60);

        Map<String, BigDecimal> byTitle = WebdpContainer.<ChartDataManagerRemote> remote("ChartDataManagerBean")
                .getDoubleRateChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER).get(name);
        assertEquals(new BigDecimal(2), byTitle.get("a"));
        assertEquals(new BigDecimal(1), byTitle.get("b"));
    }

    @Test
    public void bubbleChartSizesCountEachGroupTriple() throws Exception {
        BusinessEntityDescriptor descriptor = documents();
        String name = "chart4-" + System.nanoTime() + ".txt";
        // Rows (a, hu), (a, hu), (a, en) give sizes of 2 for name:a:hu and 1 for name:a:en.
        for (String[] titleAndLanguage : new String[][] {{"a", "hu"}, {"a", "hu"}, {"a", "en"}}) {
            DocumentEntity document = new DocumentEntity();
            document.setFileName(name);
            document.setTitle(titleAndLanguage[0]);
            document.setLanguage(titleAndLanguage[1]);
            WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }
        DoubleRateChartModel model = new DoubleRateChartModel();
        model.setPrimaryGroupingField("fileName");
        model.setGroupByField("title");
        model.setSecondGroupByField("language");
        model.setRefreshDataTime(60);

        Map<?, ?> sizes = WebdpContainer.<ChartDataManagerRemote> remote("ChartDataManagerBean")
                .getBubbleChartData(model, descriptor, null, null, null, true, User.SYSTEM_USER).getSecond();
        // Bubble sizes are keyed by primary group, group and second group joined by colons. Their
        // values are read as Number.
        assertEquals(2, ((Number) sizes.get(name + ":a:hu")).intValue());
        assertEquals(1, ((Number) sizes.get(name + ":a:en")).intValue());
    }
}
