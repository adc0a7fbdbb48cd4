/*
 * Exercises the code list manager bean through its remote interface in the running container. The
 * codeBase helper saves a code base of module wdp with string-typed elements and reads it back,
 * and the tests use it to check lookup by code, sort order upkeep on delete, delete and duplicate
 * validation, enum-backed code lists, filtering and reordering by text, and global code bases.
 * Each test builds its codes with a System.nanoTime() suffix so that separate tests and repeated
 * runs against the same database do not clash on codes. codeLists and codeBase both call
 * WebdpContainer.initialized() first, so a test may call them in any order.
 */
package hu.pridatra.webdp.ejb.codelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeElementOrderType;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.user.User;

import java.util.List;

import org.junit.Test;

public class CodeListManagerTest {

    /**
     * Every test reaches the bean through this method, so the container is initialized before the
     * first lookup.
     */
    public static CodeListManagerRemote codeLists() throws Exception {
        WebdpContainer.initialized();
        return WebdpContainer.remote("CodeListManagerBean");
    }

    /**
     * Every save and delete in these tests runs as the system user through this context.
     */
    public static MethodExecutionContext ctx() {
        return new MethodExecutionContext(User.SYSTEM_USER);
    }

    /** Saves a code base of module wdp with the given element codes. */
    public static CodeBase codeBase(String code, String... elements) throws Exception {
        WebdpContainer.initialized();
        CodeBase codeBase = new CodeBase(code, "wdp/x");
        codeBase.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getByName("wdp"));
        codeBase.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        // The instance returned by saveCodeBase, not the local one, is kept and passed to each
        // element, so the elements point at the persisted code base.
        codeBase = codeLists().saveCodeBase(codeBase, ctx());
        for (String element : elements) {
            codeLists().saveCodeElement(new CodeElement("wdp/x", codeBase, element), ctx());
        }
        // The code base is read again by id, so the caller sees it after its elements were added
        // rather than the copy returned before them.
        return codeLists().getCodeBaseById(codeBase.getId());
    }

    @Test
    public void savedElementIsFoundByCodeBaseCodeAndElementCode() throws Exception {
        String code = "status" + System.nanoTime();
        codeBase(code, "OPEN", "CLOSED");

        // The lookup names module "wdp". The expected id shows that element ids are built as
        // module/code base code/element code, for example "wdp/status123/OPEN".
        CodeElement open = codeLists().getCodeElementByCodeBaseCodeAndCodeElementCode(code, "OPEN", "wdp");

        assertEquals("wdp/" + code + "/OPEN", open.getId());
        // The code base id is "wdp/" plus its code. Both saved elements are expected back when the
        // two flags are false and the last argument is null.
        assertEquals(2, codeLists().findCodeElementsByCodeBase("wdp/" + code, false, false, null).size());
    }

    @Test
    public void newElementsGetIncreasingSortOrderAndDeleteClosesTheGap() throws Exception {
        CodeBase codeBase = codeBase("order" + System.nanoTime(), "A", "B", "C");
        CodeElement a = codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "A");
        CodeElement c = codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "C");
        // Elements saved in the order A, B, C are expected to get consecutive sort orders, so if A
        // is 5 then C is 7.
        assertEquals(a.getSortOrder() + 2, (int) c.getSortOrder());

        // B is deleted by passing the element as looked up. The test then expects a null lookup
        // for B and expects C to move down by one to close the gap, from 7 to 6 in the example
        // above.
        codeLists().deleteCodeElement(codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "B"), ctx());

        assertNull(codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "B"));
        // a still holds the value read before the delete, so this compares against A's original
        // sort order.
        assertEquals(a.getSortOrder() + 1, (int) codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "C").getSortOrder());
    }

    @Test
    public void codeBaseWithElementsCannotBeDeletedNorSavedTwice() throws Exception {
        String code = "dup" + System.nanoTime();
        CodeBase codeBase = codeBase(code, "X");
        try {
            // deleteCodeBase is expected to throw ValidationException because the code base still
            // holds element X. The fail() call marks the case where the delete went through.
            codeLists().deleteCodeBase(codeBase, ctx());
            fail();
        } catch (ValidationException expected) {
        }
        // A new code base with the same code and module is expected to be rejected as a duplicate
        // when saved.
        CodeBase again = new CodeBase(code, "wdp/x");
        again.setModule(codeBase.getModule());
        try {
            codeLists().saveCodeBase(again, ctx());
            fail();
        } catch (ValidationException expected) {
        }
    }

    @Test
    public void enumCodeListIsBuiltFromTheAnnotatedEnum() throws Exception {
        // IntegerNumberField is an enum constant. The manager is expected to take the element's
        // reference name from the constant name and its display univ id from the enum's
        // annotation, here "wdp/codeBaseFieldType_Int".
        CodeElement element = codeLists().getCodeElementByEnum(CodeBase.CodeBaseFieldType.IntegerNumberField);

        assertEquals("IntegerNumberField", element.getReferenceName());
        assertEquals("wdp/codeBaseFieldType_Int", element.getDisplayNameUniv());
    }

    @Test
    public void elementsAreFilteredAndReorderedByTheirTexts() throws Exception {
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        String code = "col" + System.nanoTime();
        // The code base is created without elements, so only the three elements saved below exist
        // in it.
        CodeBase codeBase = codeBase(code);
        for (String[] element : new String[][] {{"R", "Rose"}, {"B", "Blue"}, {"D", "Red"}}) {
            // Each element gets its own English univ text, for example "Rose col123", and its
            // one-letter code as the element code.
            CodeElement codeElement = new CodeElement(univs.createUniv(element[1] + " " + code, "wdp", "en"), codeBase, element[0]);
            codeLists().saveCodeElement(codeElement, ctx());
        }

        // Filtering on "r" in English is expected to match Rose and Red but not Blue. Both matches
        // start with a capital R, so the match ignores case.
        List<CodeElement> startingWithR = codeLists().getFilteredCodeElements(codeBase.getId(), null, "r", false, false, "en", 0, -1);
        assertEquals(2, startingWithR.size());

        // Reordering ascending by English univ text should give Blue, Red, Rose. B, D and R
        // therefore get sort orders 1, 2 and 3, even though they were saved in the order R, B, D.
        codeLists().reorderCodeElements(codeBase.getId(), CodeElementOrderType.UNIV, true, "en", ctx());
        assertEquals(1, (int) codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "B").getSortOrder());
        assertEquals(2, (int) codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "D").getSortOrder());
        assertEquals(3, (int) codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), "R").getSortOrder());
    }

    @Test
    public void globalCodeBaseIsFoundFromOtherModulesAndIsUnique() throws Exception {
        String code = "glob" + System.nanoTime();
        CodeBase global = new CodeBase(code, "wdp/x");
        global.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getByName("wdp"));
        global.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        // The global flag is what lets the lookup below find the element while naming module
        // "other". The returned id still carries the owning module, wdp.
        global.setGlobal(true);
        global = codeLists().saveCodeBase(global, ctx());
        codeLists().saveCodeElement(new CodeElement("wdp/x", global, "X"), ctx());

        assertEquals("wdp/" + code + "/X", codeLists().getCodeElementByCodeBaseCodeAndCodeElementCode(code, "X", "other").getId());

        // A second global code base with the same code is expected to fail validation, even though
        // no module is set on it.
        CodeBase second = new CodeBase(code, "wdp/x");
        second.setGlobal(true);
        try {
            codeLists().saveCodeBase(second, ctx());
            fail();
        } catch (ValidationException expected) {
        }
    }
}
