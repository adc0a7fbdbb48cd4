/*
 * Integration tests for the business entity manager against a test module named scantest, whose
 * descriptors come from scanning ScanParty and ScanCustomer. synchronizedModule creates the module
 * and runs the scan once per JVM, and every test calls it before touching descriptors. entities()
 * looks up the remote bean anew on each call. The tests cover parent and child lookups, CSV zip
 * exports, dynamic items inherited by a child, saving through the designer's business method,
 * validation, and adding and deleting entities and state code bases. Items get a System.nanoTime
 * suffix so repeated saves do not collide on reference names.
 */
package hu.pridatra.webdp.ejb.businessentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutor;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.user.User;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class BusinessEntityManagerTest {

    /**
     * Cached persisted module that all tests share. It stays null until the first call to
     * synchronizedModule.
     */
    private static BusinessModuleEntity module;

    /** Module scantest with the descriptors of its classes (ScanParty, ScanCustomer), once per JVM. */
    static synchronized BusinessModuleEntity synchronizedModule() throws Exception {
        // The synchronized method and this null check together ensure the module save and the scan
        // run only once, even when tests run on several threads.
        if (module == null) {
            WebdpContainer.initialized();
            BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
            BusinessModuleEntity scanModule = new BusinessModuleEntity();
            scanModule.setReferenceName("scantest");
            scanModule.setDisplayNameUniv("wdp/module_wdp");
            modules.saveBusinessModule(scanModule, new MethodExecutionContext(User.SYSTEM_USER));
            // The module is read back by name so the cached instance is the persisted one, with
            // the id that later calls such as getId rely on.
            module = modules.getByName("scantest");
            // the scan also writes the entity display names (defaultLabel) as texts of the module
            System.setProperty("application_enableUnivModificationAtEntityScanning", "true");
            // The property is set only for the duration of the scan. The finally clears it even if
            // synchronization throws, so no later code in the JVM sees it.
            try {
                entities().synchronizeBusinessEntities(module, new MethodExecutionContext(User.SYSTEM_USER));
            } finally {
                System.clearProperty("application_enableUnivModificationAtEntityScanning");
            }
        }
        return module;
    }

    static BusinessEntityManagerRemote entities() throws Exception {
        return WebdpContainer.remote("BusinessEntityManagerBean");
    }

    /**
     * Reduces items to their reference names, so assertions can check membership by name rather
     * than by item identity. Duplicate names collapse.
     */
    private static Set<String> names(Set<BusinessEntityDescriptorItem> items) {
        Set<String> names = new HashSet<String>();
        for (BusinessEntityDescriptorItem item : items) {
            names.add(item.getReferenceName());
        }
        return names;
    }

    @Test
    public void synchronizationPersistsDescriptorsOfTheModuleClasses() throws Exception {
        synchronizedModule();

        BusinessEntityDescriptor customer = entities().getBusinessEntity(ScanCustomer.class);

        // The id joins the module reference name and the class simple name with a slash.
        assertEquals("scantest/ScanCustomer", customer.getId());
        // The root parent is ScanParty because ScanCustomer extends it.
        assertEquals("scantest/ScanParty", entities().getRootParent(customer).getId());
        // The child's items include the inherited "name" of ScanParty as well as its own "credit".
        assertTrue(names(entities().getBusinessEntityItems(customer.getId())).containsAll(java.util.Arrays.asList("name", "credit")));
        assertTrue(entities().getAllChildIds(entities().getBusinessEntityById("scantest/ScanParty")).contains("scantest/ScanCustomer"));
    }

    /**
     * The timeout makes the test fail instead of hanging if the walk over parents never ends.
     */
    @Test(timeout = 120000)
    public void parentsEndAtAParentIdThatNoLongerResolves() throws Exception {
        synchronizedModule();
        BusinessEntityDescriptor gone = new BusinessEntityDescriptor();
        // The nanoTime suffix gives an id that no descriptor has. The parent is changed only on
        // this local object and never saved, so the stored descriptor keeps its real parent.
        gone.setId("scantest/Gone" + System.nanoTime());
        BusinessEntityDescriptor customer = entities().getBusinessEntityById("scantest/ScanCustomer");
        customer.setParent(gone);

        // A parent that cannot be resolved ends the walk, leaving an empty list of parents.
        assertTrue(entities().getAllParents(customer).isEmpty());
    }

    @Test
    public void exportGivesTheThreeCsvFilesOfTheModule() throws Exception {
        Map<String, String> files = unzip(entities().exportBusinessEntities(synchronizedModule()));

        // The zip must hold exactly these three entries, each prefixed with the module name.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("scantest-businessentitydescriptor.csv",
                "scantest-businessentitydescriptoritem.csv", "scantest-universallanguage.csv")), files.keySet());
        String descriptors = files.get("scantest-businessentitydescriptor.csv");
        // The header is accepted with or without quotes around the column names.
        assertTrue(descriptors, descriptors.startsWith("\"ID\",\"CUSTOM_FIELD1\"") || descriptors.startsWith("ID,CUSTOM_FIELD1"));
        assertTrue(descriptors, descriptors.contains("scantest/ScanCustomer"));
        // "Customer" is the defaultLabel of ScanCustomer, which the scan wrote as a module text
        // because synchronizedModule enabled that property.
        assertTrue(files.get("scantest-universallanguage.csv"), files.get("scantest-universallanguage.csv").contains("Customer"));
    }

    @Test
    public void dynamicItemOfTheParentIsInheritedAndDeletedWithIt() throws Exception {
        synchronizedModule();
        BusinessEntityDescriptor party = entities().getBusinessEntityById("scantest/ScanParty");
        // A configurable DYNAMIC item with a unique name is added to the parent ScanParty, not to
        // the child.
        BusinessEntityDescriptorItem nick = new BusinessEntityDescriptorItem(BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC,
                "nick" + System.nanoTime(), "wdp/x", true, false, false, "StringField", null, null, party);
        nick.setConfigurable(true);

        // The returned instance is kept because the delete below is given that saved item.
        nick = entities().saveBusinessEntityItem(nick, new MethodExecutionContext(User.SYSTEM_USER));

        // An item saved on the parent shows up among the child's items.
        assertTrue(names(entities().getBusinessEntityItems("scantest/ScanCustomer")).contains(nick.getReferenceName()));
        entities().deleteBusinessEntityItem(nick, new MethodExecutionContext(User.SYSTEM_USER));
        // Deleting the item through the parent removes it from the parent and from the child.
        assertFalse(names(entities().getBusinessEntityItems("scantest/ScanParty")).contains(nick.getReferenceName()));
        assertFalse(names(entities().getBusinessEntityItems("scantest/ScanCustomer")).contains(nick.getReferenceName()));
    }

    @Test
    public void itemSaveOperationOfTheDesignerSavesThroughTheManager() throws Exception {
        synchronizedModule();
        // The business method manager and executor are looked up through their local interfaces
        // rather than a remote one.
        WebdpBusinessMethodManager methods = WebdpContainer.local("WebdpBusinessMethodManagerBean", WebdpBusinessMethodManager.class);
        WebdpBusinessMethod<Serializable, Serializable> save = methods.getBusinessMethodByFullUrl("wdp/BusinessEntityDescriptorItem/saveBusinessEntityMethod");
        BusinessEntityDescriptorItem alias = new BusinessEntityDescriptorItem(BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC,
                "alias" + System.nanoTime(), "wdp/x", true, false, false, "StringField", null, null, entities().getBusinessEntityById("scantest/ScanParty"));
        alias.setConfigurable(true);

        WebdpContainer.local("WebdpBusinessMethodExecutorBean", WebdpBusinessMethodExecutor.class)
                .executeMethod(alias, new MethodExecutionContext(User.SYSTEM_USER), save);

        // The item appears on ScanParty, so executing the designer's save method stored it through
        // the entity manager.
        assertTrue(names(entities().getBusinessEntityItems("scantest/ScanParty")).contains(alias.getReferenceName()));
    }

    @Test
    public void itemWithoutNameOrTypeIsRefused() throws Exception {
        // The item has only its descriptor, with no name or type, and the save must fail with
        // exactly four validation messages.
        BusinessEntityDescriptorItem item = new BusinessEntityDescriptorItem();
        item.setBusinessEntityDescriptor(entities().getBusinessEntityById(synchronizedModule().getId() + "/ScanParty"));
        try {
            entities().saveBusinessEntityItem(item, new MethodExecutionContext(User.SYSTEM_USER));
            fail();
        } catch (ValidationException expected) {
            assertEquals(4, expected.getValidationMessages().size());
        }
    }

    @Test
    public void newEntityTakesModuleAndClassOfItsParentAndItsKeyOnce() throws Exception {
        synchronizedModule();
        // The new entity gets only a name, a text and ScanCustomer as parent. It has no Java type
        // or module of its own.
        BusinessEntityDescriptor vip = new BusinessEntityDescriptor();
        vip.setReferenceName("ScanVip");
        vip.setDisplayNameUniv("wdp/x");
        vip.setParent(entities().getBusinessEntity(ScanCustomer.class));

        entities().addNewBusinessEntity(vip, new MethodExecutionContext(User.SYSTEM_USER));

        BusinessEntityDescriptor saved = entities().getBusinessEntityById("scantest/ScanVip");
        // The saved entity takes the Java class of its parent, its root parent is ScanParty, and
        // it inherits "credit".
        assertEquals(ScanCustomer.class.getName(), saved.getJavaType());
        assertEquals("scantest/ScanParty", entities().getRootParent(saved).getId());
        assertTrue(names(entities().getBusinessEntityItems(saved.getId())).contains("credit"));
        // Adding an entity with the same reference name a second time must be refused with a
        // ValidationException.
        try {
            entities().addNewBusinessEntity(vip, new MethodExecutionContext(User.SYSTEM_USER));
            fail();
        } catch (ValidationException expected) {
        }
    }

    @Test
    public void stateCodeBaseIsNamedAfterTheEntity() throws Exception {
        synchronizedModule();
        entities().createCodeBaseFromStates(entities().getBusinessEntityById("scantest/ScanParty"), "en");

        CodeListManagerRemote codeLists = WebdpContainer.remote("CodeListManagerBean");
        // The code base is named after the entity reference name plus "States" in module scantest.
        // Its English display text, "Party states", builds on the entity label "Party".
        CodeBase states = codeLists.getCodeBaseByCode("ScanPartyStates", "scantest");
        assertEquals(CodeBase.CodeBaseFieldType.StateField, states.getFieldType());
        assertEquals("Party states", WebdpContainer.<UniversalLanguageManagerRemote> remote("UniversalLanguageManagerBean").getValue(states.getDisplayNameUniv(), "en"));
    }

    @Test
    public void deletedEntityIsGone() throws Exception {
        synchronizedModule();
        BusinessEntityDescriptor temp = new BusinessEntityDescriptor();
        temp.setReferenceName("ScanTemp");
        temp.setDisplayNameUniv("wdp/x");
        temp.setParent(entities().getBusinessEntity(ScanCustomer.class));
        entities().addNewBusinessEntity(temp, new MethodExecutionContext(User.SYSTEM_USER));

        entities().deleteBusinessEntity(entities().getBusinessEntityById("scantest/ScanTemp"), new MethodExecutionContext(User.SYSTEM_USER));

        // After the delete, the entity can no longer be found by key or by id.
        assertFalse(entities().hasBusinessEntityByKey("ScanTemp"));
        assertNull(entities().getBusinessEntityById("scantest/ScanTemp"));
    }

    @Test
    public void csvOfTheScannedClassesListsParentsBeforeChildren() throws Exception {
        // Only the descriptor CSV of the scanned classes is examined.
        String descriptors = unzip(entities().syncBusinessEntitiesToCsv(synchronizedModule())).get("scantest-businessentitydescriptor.csv");

        int party = descriptors.indexOf("\"scantest/ScanParty\"");
        int customer = descriptors.indexOf("\"scantest/ScanCustomer\"");
        // party > 0 means the row is not at the start, since the header comes first. customer >
        // party means parents are listed before their children.
        assertTrue(descriptors, party > 0 && customer > party);
        // The row of ScanCustomer carries its fully qualified Java class name in quotes.
        assertTrue(descriptors, descriptors.contains("\"" + ScanCustomer.class.getName() + "\""));
    }

    /**
     * Reads every zip entry as UTF-8 text, normalising line ends to '\n' and adding a trailing
     * newline. The reader is never closed, so the zip stream stays open for the next entry.
     * readLine returns null at the end of the current entry.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                files.put(entry.getName(), text.toString());
            }
        }
        return files;
    }
}
