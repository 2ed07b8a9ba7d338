/*
 * Resolves a cloud code to a field modifier class name and instantiates that class by name through
 * TypesContainer.
 */
package kd.imsc.dmw.helper.modifier;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;

public class FieldModifierBuilderFactory {

    /**
     * Codes 00 to 03 all map to BaseCloudFieldModifier.
     */
    private static final Map<String, String> modifierMap = new HashMap<>(4);

    static {
        modifierMap.put("00", BaseCloudFieldModifier.class.getName());
        modifierMap.put("01", BaseCloudFieldModifier.class.getName());
        modifierMap.put("02", BaseCloudFieldModifier.class.getName());
        modifierMap.put("03", BaseCloudFieldModifier.class.getName());
    }

    private FieldModifierBuilderFactory() {
        throw new IllegalStateException("Utility class");
    }

    public static IFieldModifier getFieldModifierByCloudCode(String cloudCode) {
        String className = modifierMap.get(cloudCode);
        // An unknown code finds no class name, so the method returns null instead of throwing.
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        return (IFieldModifier) TypesContainer.createInstance(className);
    }
}
