/*
 * When the form opens with a fileList custom parameter, the first file is copied through
 * FileUtils, its entry is pointed at the copy, and the list is pushed into the btnupload image
 * control. The reset and upload buttons are then disabled, so the user cannot replace the file. If
 * copying throws, the exception message is shown and nothing is uploaded. registerListener only
 * hooks the OK button click.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * <p>DESC: [通用]开始校验和导入，通过上传文件方式导入 </p>
 */
public class ImportStartBusinessForm extends ImbdDymicTplEditPlugin {

  private static final String BTN_RESET_FILE = "btnresetfile";
  private static final Log logger = LogFactory.getLog(ImportStartBusinessForm.class);
  private static final String BTN_OK = "btnok";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(BTN_OK);
  }


  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    Image image = this.getControl("btnupload");
    List<Map<String, Object>> fileList = (List<Map<String, Object>>) this.getView()
        .getFormShowParameter().getCustomParam("fileList");
    if (fileList != null && !fileList.isEmpty()) {
      Map<String, Object> file = fileList.get(0);
      String url = (String) file.get("url");
      String name = (String) file.get("name");

      // 复制文件，失败时提示错误
      String newUrl = null;
      try{
        newUrl = FileUtils.copyFileByUrl(url, name);
      } catch (Exception ex){
        this.getView().showErrorNotification(ex.getMessage());
        return;
      }
      // Only the first entry's url is replaced, but the whole list, including any further entries,
      // is handed to beforeUpload and upload.
      file.put("url", newUrl);
      image.beforeUpload(fileList);
      image.upload(fileList);
      this.getView().setEnable(Boolean.FALSE, "btnresetfile", "btnupload");
    }
  }


}
