/*
 * Builds a formula text from characteristic rule entry rows, one condition per row that has a
 * feature selected, joined by the link word stored on the row before it. The class is a stateless
 * singleton reached through getInstance.
 */
package kd.mmc.pdm.business.proconfig.charaRule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 特征规则：由规则分录行自动生成公式文本
 */
public class CharaRuleAutoCreateBusiness {

    private static final CharaRuleAutoCreateBusiness INSTANCE = new CharaRuleAutoCreateBusiness();

    private CharaRuleAutoCreateBusiness() {
    }

    public static CharaRuleAutoCreateBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 按行序拼接公式：每行为 左括号 + 特征编码 + 比较符 + 值 + 右括号，行与行之间用前一行的连接符连接。
     * 非数字的值加单引号；未选特征的行不参与。例：(F01 = 'red' or F01 = 'blue') and F02 > 10
     *
     * @param entryCol 规则分录（leftbracket、featureid、compare、value、rightbracket、link）
     * @return 公式文本
     */
    public String autoCreateRule(DynamicObjectCollection entryCol) {
        StringBuilder rule = new StringBuilder();
        String link = "";
        for (DynamicObject row : entryCol) {
            DynamicObject feature = row.getDynamicObject("featureid");
            if (feature == null) {
                continue;
            }
            // No separator goes before the first condition; after that there is always a space,
            // followed by the previous row's link when that link is not empty.
            if (rule.length() > 0) {
                rule.append(' ');
                if (!link.isEmpty()) {
                    rule.append(link).append(' ');
                }
            }
            rule.append(text(row, "leftbracket")).append(feature.getString("number")).append(' ')
                .append(text(row, "compare")).append(' ').append(quote(text(row, "value")))
                .append(text(row, "rightbracket"));
            // link is only updated by rows that were used, so a skipped row does not change the
            // joining word, and the last row's link is never written.
            link = text(row, "link");
        }
        return rule.toString();
    }

    private static String text(DynamicObject row, String key) {
        String value = row.getString(key);
        return (value == null) ? "" : value.trim();
    }

    private static String quote(String value) {
        // Only an optional minus, digits and an optional fraction count as a number: "10" and
        // "-2.5" stay bare, while "+3", "1e5" and an empty value are put in single quotes.
        return value.matches("-?\\d+(\\.\\d+)?") ? value : "'" + value + "'";
    }
}
