/*
 * Tests that the characteristic rule edit plugin rebuilds the formula text from the rule's entry
 * rows. Rule type 1 rebuilds when a row field is edited, and rule type 2 rebuilds when rows are
 * deleted. A type 3 rule, or an edit of the header type field, leaves the stored formula "old"
 * untouched. Each test first loads one rule through open(type), with features F01 and F02 to
 * resolve the featureid values.
 */
package kd.mmc.pdm.formplugin.chararule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormRuntime;
import kd.bos.orm.Store;

class CharaRuleAutoCreateEditPluginTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
    }

    /** A rule of the type with three rows: F01 in red or blue, F02 over 10, a row without feature. */
    private static FormRuntime open(String type) {
        // The fourth row has no featureid, and row three has no link. That is why the first
        // rebuilt formula ends at row three.
        Store.load(JSON.parseObject("{\"mpdm_feature\": [{\"id\": 51, \"number\": \"F01\"}, {\"id\": 52, \"number\": \"F02\"}],"
            + "\"pdm_chararule\": [{\"id\": 1, \"type\": \"" + type + "\", \"formula\": \"old\", \"entryentity\": ["
            + "{\"leftbracket\": \"(\", \"featureid\": 51, \"compare\": \"=\", \"value\": \"red\", \"link\": \"or\"},"
            + "{\"featureid\": 51, \"compare\": \"=\", \"value\": \"blue\", \"rightbracket\": \")\", \"link\": \"and\"},"
            + "{\"featureid\": 52, \"compare\": \">\", \"value\": \"10\"}, {\"compare\": \"=\", \"value\": \"x\"}]}]}"));
        return FormRuntime.open(FormRuntime.parameter("pdm_chararule", null, null, null, 1L),
            CharaRuleAutoCreateEditPlugin.class.getName());
    }

    @Test
    void ruleFieldChangeRebuildsFormulaFromAllRows() {
        FormRuntime view = open("1");
        // Row 2's value becomes 9.5. A numeric value is written unquoted (F02 > 9.5) while text
        // values are quoted ('red').
        view.edit("value", "9.5", 2);
        assertEquals("(F01 = 'red' or F01 = 'blue') and F02 > 9.5", view.getModel().getValue("formula"));
        view.edit("featureid", 52L, 3);
        view.edit("link", "and", 2);
        // Once row 3 has feature F02 and row 2 links with and, row 3 joins the formula as F02 =
        // 'x'.
        assertEquals("(F01 = 'red' or F01 = 'blue') and F02 > 9.5 and F02 = 'x'", view.getModel().getValue("formula"));
    }

    @Test
    void deletingRowsRebuildsFormula() {
        FormRuntime view = open("2");
        view.deleteRows("entryentity", 0);
        // Deleting row 0 removes its opening bracket. The remaining rows keep their stored
        // brackets and links, so row 1's closing bracket stays in the text.
        assertEquals("F01 = 'blue') and F02 > 10", view.getModel().getValue("formula"));
    }

    @Test
    void otherTypeOrFieldLeavesFormula() {
        FormRuntime view = open("3");
        // On a type 3 rule, neither a value edit nor a row delete touches the formula.
        view.edit("value", "green", 0);
        view.deleteRows("entryentity", 0);
        assertEquals("old", view.getModel().getValue("formula"));
        // The reset clears the recorded forms before the rule is reopened as type 1.
        FormRuntime.reset();
        view = open("1");
        // Row -1 addresses a header field, and a change of the header type does not trigger a
        // rebuild.
        view.edit("type", "2", -1);
        assertEquals("old", view.getModel().getValue("formula"));
    }
}
