/*
 * Holds a default text with its resource id and system type, and resolves the localized text when
 * asked.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存默认文本和资源标识，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * Resolves at call time rather than in the constructor, so each call follows the current
     * language.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
