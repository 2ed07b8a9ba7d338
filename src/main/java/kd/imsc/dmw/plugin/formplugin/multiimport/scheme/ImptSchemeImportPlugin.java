/*
 * Imports a scheme from an uploaded file in two steps. An upload passes the first file URL to
 * MultiImpSchemeHelper.importMultiImpScheme with this plugin as the step listener. The listener's
 * success stores the three returned strings in the page cache and enables OK, while fail only
 * shows the reason. OK then reads the cache, decodes the third string from Base64 into a map, and
 * runs executeSchemeDataImport. On success it returns true to the parent and closes. OK is
 * disabled after binding and after an attachment is removed, so it can only run once a parse has
 * succeeded.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.IImportStepListener;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;

public class ImptSchemeImportPlugin extends AbstractFormPlugin implements UploadListener, IImportStepListener {
    private static final Log logger = LogFactory.getLog(ImptSchemeImportPlugin.class);

    private static final String BTNCANCEL = "btncancel";

    private static final String BTNOK = "btnok";

    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * Page-cache keys that hold the success results between the upload and the OK click.
     */
    private static final String BASE_CACHE = "b_k";

    private static final String MAP_CACHE = "m_k";

    private static final String TURL_CACHE = "t_k";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNCANCEL, BTNOK);
        AttachmentPanel attachControl = this.getControl(ATTACHMENTPANELAP);
        attachControl.addUploadListener(this);
    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // OK stays disabled until success has filled the cache.
        this.getView().setEnable(false, BTNOK);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // With no URLs, the upload fails with an error notification.
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("上传模板异常或失败", "ImptSchemeImportPlugin_1",
                    "imsc-dmw-platform"));
            return;
        }
        String url = null;
        try {
            // Each URL entry arrives as a map. Only the first file is parsed, and further uploads
            // are ignored here.
            Map<String, Object> urlMap = (LinkedHashMap) urls[0];
            url = (String) urlMap.get("url");
            MultiImpSchemeHelper.importMultiImpScheme(url, this);
        } catch (Exception ex) {
            // Parse errors are logged and their message is shown in the notification; the OK
            // button keeps its current state.
            logger.error(ex);
            getView().showErrorNotification(String.format(ResManager.loadKDString("导入方案失败，失败原因：[%1s]",
                    "ImptSchemeImportPlugin_3", "imsc-dmw-platform"), ex.getMessage()));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);

        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        for (Object url : urls) {
            // "0101" is the same flag string that ImptSchemeFormPlugin.setAttachmentVisible
            // builds, with download and delete on and preview and rename off.
            Map<String, Object> map = (LinkedHashMap) url;
            map.put("visible", "0101");
        }
        this.getView().updateView(ATTACHMENTPANELAP);
    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        // Removing a file disables OK again. The cached results from the earlier parse are not
        // cleared.
        this.getView().setEnable(false, BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), BTNOK)) {
            importScheme();
        }
    }

    @Override
    public void step(String step, boolean isAppend) {
        logger.info("step {} isAppend {} ", step, isAppend);
    }

    @Override
    public void fail(String reason) {
        getView().showErrorNotification(reason);
    }

    @Override
    public void success(String baseInfo, String mapInfo, String tMapInfo) {
        getPageCache().put(BASE_CACHE, baseInfo);
        getPageCache().put(MAP_CACHE, mapInfo);
        getPageCache().put(TURL_CACHE, tMapInfo);
        // Only a successful parse makes OK clickable.
        getView().setEnable(true, BTNOK);
    }


    private void importScheme() {
        String base = getPageCache().get(BASE_CACHE);
        String map = getPageCache().get(MAP_CACHE);
        String tMapInfo = getPageCache().get(TURL_CACHE);

        // The third cached value is a Base64-serialized map that goes to the data import with the
        // other two strings.
        Map<String, Object> urlMap = SerializationUtils.deSerializeFromBase64(tMapInfo);
        try {
            OperationResult operationResult = MultiImpSchemeHelper.executeSchemeDataImport(base, map, urlMap);
            // A null result counts as failure, the same as an unsuccessful one. A DmwImptException
            // has its own message shown instead of the generic one.
            if (operationResult != null && operationResult.isSuccess()) {
                getView().returnDataToParent(true);
                getView().close();
            } else {
                getView().showErrorNotification(ResManager.loadKDString("导入方案失败，请联系开发人员排查。",
                        "ImptSchemeImportPlugin_4", "imsc-dmw-platform"));
            }
        } catch (DmwImptException e) {
            getView().showErrorNotification(e.getMessage());
        }

    }
}
