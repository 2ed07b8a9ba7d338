/*
 * Lists migration objects passed in by the opening form and, once an application key exists,
 * subscribes solution packages and deploys schemes that are not yet present, through the isc
 * IscSolutionService business service. onlineDeployment does the work that runs at once: filterId
 * decides what is missing, the subscribe calls run one by one and raise a done counter, and
 * selectDeploy returns job ids that are cached. onProgress then polls those jobs on each progress
 * bar event, reading the main resource states of their deploy records and moving the bar. All
 * shared state lives in the page cache as strings: the total to finish, the done count, the
 * subscription count, the job id JSON, a prepared error text and the run phase that beforeClosed
 * checks. getGrowthRate turns the total and the done count into the percent that both phases show.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * Implements ProgresssListener so that the bar's events reach onProgress; each overridden hook
 * calls the parent template plugin first.
 */
public class ResImportOnlineEditPlugin extends  ImbdDymicTplEditPlugin implements ProgresssListener {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String FLEX_STEPONE = "flexstepone";
    private static final String FLEX_STEPONE_CMP = "flexsteponecmp";
    private static final String SECRET_KEY_AFFECT = "secretkeyaffect";
    private static final String SECRET_KEY_AFFECT_CMP = "secretkeyaffectcmp";
    private static final String OPERATE_INSTRUCTION = "operateinstruction";
    private static final String BTN_ONLINE = "btnonline";
    private static final String TXT_PERCENT = "txtpercent";
    private static final String PROGRESSBAR = "progressbar";
    private static final String TXT_DETAILS = "txtdetails";
    private static final String IMG_ERROR = "imgerror";
    private static final String IMG_RIGHT = "imgright";
    /**
     * Page cache key for the run phase: notstart until a run begins, start while it runs, end once
     * it has stopped; beforeClosed refuses to close only in the middle phase.
     */
    private static final String IS_START = "isStart";
    /**
     * Main resource states read in onProgress: SUCCESS and OMITTED count as done, READY as still
     * running, and any other state as failed.
     */
    private static final String SUCCESS = "SUCCESS";
    private static final String OMITTED = "OMITTED";
    private static final String READY = "READY";
    private static final String FAILED = "FAILED";
    private static final String NOTSTART = "notstart";
    private static final String START = "start";
    private static final String END = "end";
    private static final String OPWEBSITE = "opwebsite";
    private static final String GRAY = "#999999";
    private static final String BLACK = "#212121";
    /**
     * Page cache keys: the job ids as a JSON array, the error text from buildDeployFailMsg, the
     * total to finish, the finished count and the number of packages subscribed.
     */
    private static final String JOB_ID_CACHE = "jobIdCache";
    private static final String DEPLOY_ERROR_MSG = "deployErrorMsg";
    private static final String SUM_CACHE = "sum_cache";
    private static final String COMP_CACHE = "comp_cache";
    private static final String SUBSCRIBE_CACHE = "subscribe_cache";
    private static final String SCHEME = "scheme";
    private static final String PACKAGE = "package";

    private static final Log logger = LogFactory.getLog(ResImportOnlineEditPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL, BTN_ONLINE,OPERATE_INSTRUCTION,SECRET_KEY_AFFECT,SECRET_KEY_AFFECT_CMP);
        // The bar must have this plugin as its listener, or onProgress is never called while the
        // bar runs.
        ProgressBar progressBar = this.getControl(PROGRESSBAR);
        //增加事件监听
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The custom param is a map whose values are maps with the keys migrateobject,
        // integrattype, schemename and schemeid; its keys are ignored, and rows are added in its
        // iteration order.
        Map<Object, Map<String, Object>> migObjEntryEntityMap = (Map<Object, Map<String, Object>>)formShowParameter.getCustomParam("migobjentryentity");
        DynamicObjectCollection migObjEntryEntity = this.getModel().getEntryEntity("migobjentryentity");
        //初始化滚动条状态
        this.getView().getPageCache().put(IS_START, NOTSTART);
        Iterator<Map.Entry<Object, Map<String, Object>>> iterator = migObjEntryEntityMap.entrySet().iterator();
        while (iterator.hasNext()) {
             //添加新条目，并为其迁移对象、集成方式、方案名称和方案id赋值。
            DynamicObject migObjEntry = migObjEntryEntity.addNew();
            Map<String, Object> map = iterator.next().getValue();
            //迁移对象基础资料
            migObjEntry.set("migrateobject_id", map.get("migrateobject"));
            //设置集成方式
            migObjEntry.set("integrattype", map.get("integrattype"));
            //设置方案名称
            migObjEntry.set("schemename", map.get("schemename"));
            //设置方案id
            migObjEntry.set("schemeid", map.get("schemeid"));

        }
        // Loads the referenced migration objects into the new rows, so that filterId,
        // getPackSourceMap and getPackEntryMap can read solutionpackageid from migrateobject.
        BusinessDataServiceHelper.loadRefence(migObjEntryEntity.toArray(), migObjEntryEntity.getDynamicObjectType());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // keystatus tells whether an application key exists; it picks which of the two step panels
        // shows, and onlineDeployment reads it again before doing anything. The result images and
        // the percent text stay hidden until setDeployStatus first runs.
        boolean keyStatus = (boolean)formShowParameter.getCustomParam("keystatus");
        this.getView().setVisible(keyStatus, FLEX_STEPONE_CMP);
        this.getView().setVisible(!keyStatus,FLEX_STEPONE);
        this.getView().setVisible(false,IMG_ERROR,IMG_RIGHT,TXT_PERCENT);
        Map<String, Object> styleMap = new HashMap<>(2);
        styleMap.put("fc", GRAY);
        this.getView().updateControlMetadata(TXT_DETAILS, styleMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            // Cancel falls through to the OK case, so both only close the form; beforeClosed can
            // still refuse while a run is in progress.
            case BTN_CANCEL:
                //取消
            case BTN_OK: {
                //确定
               exit();
                break;
            }
            case BTN_ONLINE: {
                //在线部署
                onlineDeployment();
                break;
            }
            case OPERATE_INSTRUCTION: {
                //打开操作说明网页
                openCommunityUrl();
                break;
            }
            // Both key buttons open the same key application page.
            case SECRET_KEY_AFFECT_CMP:
            case SECRET_KEY_AFFECT: {
                //打开应用密钥页面，进行密钥申请
                openKeyApplyPage();
                break;
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar progressBar = (ProgressBar)evt.getSource();
        String progressBarKey = progressBar.getKey();
        // Only the deployment bar is handled; the job id list is read back from the JSON cached at
        // the end of onlineDeployment.
        if (progressBarKey.equals(PROGRESSBAR)) {
            String jobIdCache = this.getView().getPageCache().get(JOB_ID_CACHE);
            List<Long> jobIdList = JSON.parseObject(jobIdCache, List.class);
            //没有部署任务时，订阅全部完成则显示部署成功，否则显示部署错误信息，并结束
            if (jobIdList.isEmpty()) {
                // With no jobs, only subscriptions can have raised the count. For example, 2
                // packages and no schemes give 2 of 2, which is 100%. If schemes were counted but
                // every selectDeploy call failed, the rate stays below 100 and the cached error
                // text is shown.
                if (getGrowthRate() == 100) {
                    evt.setProgress(100);
                    setDeployStatus(100, ResManager.loadKDString("部署成功", "ResImportOnlineEditPlugin_2", "imsc-dmw-platform", new Object[0]), "#1BA854");
                } else {
                    setDeployStatus(evt.getProgress(),
                            this.getView().getPageCache().get(DEPLOY_ERROR_MSG), "#FB2323");
                }
                //终止进度条
                progressBar.stop();
                this.getView().getPageCache().put(IS_START, END);
                return;
            }
            QFilter jobFilter = new QFilter("id", "in", jobIdList);
            // The job_owner of each job instance is the id of its deploy record; the main resource
            // fields of those records come back one row per resource and are judged below.
            DynamicObject[] jobArray = BusinessDataServiceHelper.load("isc_job_inst", "id,state,title,remark,remark_tag,job_owner", new QFilter[]{jobFilter});
            List<Long> deployIdList = new ArrayList<>(8);
            for (DynamicObject job : jobArray) {
                Long id = job.getLong("job_owner");
                deployIdList.add(id);
            }
            QFilter deployFilter = new QFilter("id", "in", deployIdList);
            DynamicObjectCollection deployArray = QueryServiceHelper.query("isc_dts_solution_deploy", "main_resources.main_state,main_resources.main_res_number,main_resources.main_res_name", new QFilter[]{deployFilter});
            int subscribeNum =  Integer.parseInt(this.getView().getPageCache().get(SUBSCRIBE_CACHE));
            // Each poll counts the finished rows afresh on top of the subscriptions.
            this.getView().getPageCache().put(COMP_CACHE, String.valueOf(subscribeNum));
            // Each progress event re-queries every main resource row and judges it again. A failed
            // row ends the pass, so its failure message is not overwritten by later rows.
            boolean ended = false;
            for (int i = 0; i < deployArray.size(); i++) {
                DynamicObject deploy = deployArray.get(i);
                String state = deploy.getString("main_resources.main_state");
                //成功或忽略都算做一次完成
                if (!(SUCCESS.equals(state)) && !(OMITTED.equals(state))) {
                    if (READY.equals(state)) {
                        //等待部署，显示部署中
                        setDeployStatus(evt.getProgress(), ResManager.loadKDString("正在部署...", "ResImportOnlineEditPlugin_3", "imsc-dmw-platform", new Object[0]), "#276FF5");
                    } else {
                        //部署失败则进度条停止，显示错误情况。
                        String msg = ResManager.loadKDString("编码：%1$s，名称：%2$s的主资源部署失败", "ResImportOnlineEditPlugin_4", "imsc-dmw-platform", new Object[]{deploy.getString("main_resources.main_res_number"), deploy.getString("main_resources.main_res_name")});
                        setDeployStatus( evt.getProgress(), msg, "#FB2323");
                        progressBar.stop();
                        ended = true;
                        break;
                    }
                } else {
                    // The count read here already includes the successful rows met earlier in this
                    // pass.
                    int successNum = Integer.parseInt(this.getView().getPageCache().get(COMP_CACHE));
                    //计数未满时累加成功数量
                    if(successNum<deployArray.size()+subscribeNum){
                        this.getView().getPageCache().put(COMP_CACHE, String.valueOf(++successNum));
                    }
                    // Worked example: 2 subscriptions and 3 schemes give a total of 5, and with 3
                    // rows that all succeed the count goes 3, 4, 5 and the bar 60, 80, 100.
                    int percent = getGrowthRate();
                    evt.setProgress(percent);
                    // Reaching 100 stops the bar without leaving the loop. The next branch catches
                    // a count that is full but short of the total: with a total of 5, 2
                    // subscriptions and only 2 rows because one selectDeploy call failed, the
                    // count ends at 4 = 2 + 2 while the rate is 80, so the cached error text is
                    // shown.
                    if(percent==100){
                        setDeployStatus(percent, ResManager.loadKDString("部署成功", "ResImportOnlineEditPlugin_2", "imsc-dmw-platform", new Object[0]), "#1BA854");
                        //终止进度条
                        progressBar.stop();
                        ended = true;
                    }else if (successNum == deployArray.size()+subscribeNum) {
                        //计数已满但未达到100%，显示部署错误信息
                        setDeployStatus(evt.getProgress(),
                                this.getView().getPageCache().get(DEPLOY_ERROR_MSG), "#FB2323");
                        //终止进度条
                        progressBar.stop();
                        ended = true;
                    } else {
                        setDeployStatus(percent,
                                ResManager.loadKDString("正在部署...", "ResImportOnlineEditPlugin_3",
                                        "imsc-dmw-platform", new Object[0]), "#276FF5");
                    }
                }
            }
            // Marks the run as ended once the progress bar has been stopped.
            if (ended) {
                this.getView().getPageCache().put(IS_START, END);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the start phase blocks closing. An empty map goes back to the parent whether or not
        // the close is cancelled.
        String isStart = this.getView().getPageCache().get(IS_START);
        Map<String, Object> map = new HashMap<>(2);
        if (!isStart.equals(NOTSTART) && !isStart.equals(END)) {
            this.getView().showTipNotification(ResManager.loadKDString("正在在线部署，不允许关闭", "ResImportOnlineEditPlugin_0", "imsc-dmw-platform", new Object[0]));
            //取消事件
            e.setCancel(true);
        }
        this.getView().returnDataToParent(map);

    }


    /**
     * Shows the details and percent texts and gives the progress bar the given font colour. Red
     * shows only the error image and green only the right image; any other colour, such as the
     * blue used while running, leaves the images as they were.
     */
    private void setDeployStatus(int percent,String details,String color){
        this.getView().setVisible(true,TXT_DETAILS,TXT_PERCENT);
        Map<String, Object> styleMap = new HashMap<>(2);
        // For example, 40 gives the text 40%.
        String percentStr=String.valueOf(percent) + '%';
        this.getModel().setValue(TXT_DETAILS,details);
        this.getModel().setValue(TXT_PERCENT,percentStr);
        styleMap.put("fc", color);
        //如果是失败则显示错误图片，不显示成功图片；如果是成功则反之；
        if (("#FB2323").equals(color)) {
            this.getView().setVisible(true,IMG_ERROR);
            this.getView().setVisible(false,IMG_RIGHT);
        } else if(("#1BA854").equals(color)){
            this.getView().setVisible(true,IMG_RIGHT);
            this.getView().setVisible(false,IMG_ERROR);
        }
        this.getView().updateControlMetadata(PROGRESSBAR, styleMap);
    }

    private void exit(){
        //关闭
        this.getView().close();
    }

    private void onlineDeployment(){
        // Without a key nothing is cached or started. Otherwise the totals are cached before any
        // percent is computed, because getGrowthRate parses SUM_CACHE and COMP_CACHE and needs
        // both set.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        boolean keyStatus = (boolean)formShowParameter.getCustomParam("keystatus");
        if(!keyStatus){
            this.getView().showTipNotification(ResManager.loadKDString("请先完成应用秘钥申请，再进行部署", "ResImportOnlineEditPlugin_1", "imsc-dmw-platform", new Object[0]));
        }else{
            DynamicObjectCollection migObjEntries =this.getModel().getEntryEntity("migobjentryentity");
            //获取进度条
            ProgressBar progressBar = (ProgressBar)this.getView().getControl(PROGRESSBAR);
            //过滤，将需要订阅的方案包id与需要部署的方案id分离。
            Map<String, List<Long>> idListFilterMap = filterId(migObjEntries);
            //获取需要部署的方案id
            List<Long> schemeIdListFilter =idListFilterMap.get(SCHEME);
            //获取需要订阅的方案包id
            List<Long> packageIdListFilter =idListFilterMap.get(PACKAGE);
            //方案包订阅数量和方案id部署数量之和
            int sum=schemeIdListFilter.size()+ packageIdListFilter.size();
            this.getView().getPageCache().put(SUM_CACHE,String.valueOf(sum));
            //记录成功数量
            this.getView().getPageCache().put(COMP_CACHE,String.valueOf(0));
            //记录需要订阅的方案包数量
            this.getView().getPageCache().put(SUBSCRIBE_CACHE,String.valueOf( packageIdListFilter.size()));
            Map<String, Object> styleMap = new HashMap<>(2);
            styleMap.put("fc", BLACK);
            // Sets the details text to black, replacing the grey set in afterBindData.
            this.getView().updateControlMetadata(TXT_DETAILS, styleMap);

            // With nothing to do, the bar is set to 100 and never started, and isStart stays
            // notstart, so closing is not blocked.
            if(sum==0){
               //无需部署和订阅，直接视为部署成功
                progressBar.setPercent(100);
                setDeployStatus(100, ResManager.loadKDString("部署成功", "ResImportOnlineEditPlugin_2", "imsc-dmw-platform", new Object[0]), "#1BA854");
                return;
            }
            // Both maps are built before the subscribe loop: packEntryMap gives the row numbers of
            // every row of a package for error messages, and packSourceMap groups only the schemes
            // still to deploy by package.
            Map<Long,List<String>> packSourceMap = getPackSourceMap(migObjEntries, schemeIdListFilter);
            Map<Long,List<String>>  packEntryMap=getPackEntryMap(migObjEntries);

           //打开进度条
            this.getView().getPageCache().put(IS_START, START);
            progressBar.start();
            progressBar.setPercent(0);
            setDeployStatus(0, ResManager.loadKDString("正在部署...", "ResImportOnlineEditPlugin_3", "imsc-dmw-platform", new Object[0]), "#276FF5");
           //订阅方案包
            for (Long id : packageIdListFilter) {
                try {
                    Map<String, Object> subResult = (Map<String, Object>)
                            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscSolutionService", "subscribe", new Object[]{id});
                    boolean success = (boolean)subResult.get("success");

                    // Each success adds one to the done count; with a sum of 4, one subscribed
                    // package moves the bar to 25.
                    int successNum = Integer.parseInt(this.getView().getPageCache().get(COMP_CACHE));
                    if(success){
                        this.getView().getPageCache().put(COMP_CACHE, String.valueOf(++successNum));
                        int percent = getGrowthRate();
                        progressBar.setPercent(percent);
                        if(percent==100){
                            setDeployStatus(percent,
                                    ResManager.loadKDString("部署成功", "ResImportOnlineEditPlugin_2", "imsc-dmw-platform", new Object[0]), "#1BA854");
                        } else {
                            setDeployStatus(percent,
                                    ResManager.loadKDString("正在部署...", "ResImportOnlineEditPlugin_3",
                                            "imsc-dmw-platform", new Object[0]), "#276FF5");
                        }
                    }else{
                        // The message names the rows of the failing package, taken from
                        // packEntryMap, followed by the msg that the service returned.
                        String beginMsg =  ResManager.loadKDString("方案包订阅失败第%s行：","ResImportOnlineEditPlugin_5", "imsc-dmw-platform", new Object[]{packEntryMap.get(id)});
                        String msg = (String)subResult.get("msg");
                        setDeployStatus(getGrowthRate(),beginMsg + msg, "#FB2323");
                        progressBar.setPercent(getGrowthRate());
                        progressBar.stop();
                        this.getView().getPageCache().put(IS_START, END);
                        return;
                    }
                } catch (Exception e){
                    logger.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                    this.getView().getPageCache().put(IS_START, END);
                    progressBar.stop();
                    return;
                }
            }
            // Deployment is requested once per package with all of its missing scheme ids. A
            // failed call does not end the run: its message and the package's rows are kept, and
            // the remaining packages are still tried.
            List<Long> jobIdList = new ArrayList<>(8);
            List<String> rowList = new ArrayList<>(8);
            List<String> errMsgList = new ArrayList<>(8);
            for (Map.Entry<Long, List<String>> entry : packSourceMap.entrySet()) {
                Long packageId = entry.getKey();
                List<String> sourceIdList = entry.getValue();
                //部署方案
                try {
                    Long jobId = (Long)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscSolutionService", "selectDeploy", new Object[]{packageId, sourceIdList});
                    jobIdList.add(jobId);
                }catch (Exception e){
                    logger.error(e);
                    errMsgList.add(e.getMessage());
                    rowList.addAll(packEntryMap.get(packageId));
                }
            }
            // onProgress reads this list on every event; if every call failed, the list is an
            // empty array and onProgress decides from the count alone.
            this.getView().getPageCache().put(JOB_ID_CACHE, JSON.toJSONString(jobIdList));
            logger.info(JSON.toJSONString(jobIdList));
            //将部署过程中的错误信息整理为可读性完整的异常信息
            buildDeployFailMsg(rowList, errMsgList);

        }
    }

    /**
     * Row numbers are parsed and sorted as integers, so rows 10, 2 and 1 print as 1, 2, 10, one
     * line each; a details header and one line per exception message follow. The text is built and
     * cached even when both lists are empty, and onProgress shows it when a run ends below 100%.
     */
    private void buildDeployFailMsg(List<String> rowList, List<String> errMsgList){
        StringBuilder msg = new StringBuilder();
        List<Integer> rowIntList = rowList.stream().map(Integer::parseInt).sorted().collect(Collectors.toList());
        for(int row : rowIntList){
            msg.append(ResManager.loadKDString("第%s行资源部署失败，该资源可能不在当前方案包",
                    "ResImportOnlineEditPlugin_6", "imsc-dmw-platform",new Object[]{row}));
            msg.append('\n');
        }
        msg.append(ResManager.loadKDString("异常详情:",
                "ResImportOnlineEditPlugin_7", "imsc-dmw-platform")).append('\n');
        for(String errMsg :errMsgList){
            msg.append(errMsg);
            msg.append('\n');
        }
        this.getView().getPageCache().put(DEPLOY_ERROR_MSG, msg.toString());
    }

    /**
     * Keeps only the rows whose schemeid is in the filtered list and groups them by the package of
     * their migration object. schemeid is parsed to long for the check but stays a string in the
     * list later passed to selectDeploy; for example, package P with missing schemes 11 and 12
     * gives P -> [11, 12].
     */
    private Map<Long,List<String>> getPackSourceMap(DynamicObjectCollection migObjEntries, List<Long> schemeIdListFilter){
        Map<Long, List<String>> packSourceMap = new HashMap<>(8);
        for (DynamicObject entry : migObjEntries) {

            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            Long packageId = migObj.getLong("solutionpackageid");
            String sourceId = entry.getString("schemeid");
            //需要部署的方案id在过滤出来的方案id列表
            if(schemeIdListFilter.contains(Long.parseLong(sourceId))) {
                List<String> sourceIdList = new ArrayList<>(8);
                if(packSourceMap.get(packageId)!=null) {
                    sourceIdList = packSourceMap.get(packageId);
                }
                sourceIdList.add(sourceId);
                packSourceMap.put(packageId, sourceIdList);
            }
        }
        return packSourceMap;
    }

    /**
     * Every row counts here, not only the filtered ones: rows 1 and 3 sharing package P give P ->
     * ["1", "3"], numbered from 1.
     */
    private  Map<Long,List<String>>getPackEntryMap(DynamicObjectCollection migObjEntries){
        Map<Long, List<String>> packEntryMap = new HashMap<>(8);
        for (int i=0;i<migObjEntries.size();i++) {
            DynamicObject migObj = migObjEntries.get(i).getDynamicObject("migrateobject");
            Long packageId = migObj.getLong("solutionpackageid");
            List<String> rowList = new ArrayList<>(8);
            if(packEntryMap.get(packageId)!=null) {
                rowList = packEntryMap.get(packageId);
            }
            rowList.add(String.valueOf(i+1));
            packEntryMap.put(packageId, rowList);
        }
        return packEntryMap;
    }


    /**
     * Decides the work by looking up which ids already exist. Schemes are split by integrattype
     * into plan triggers and flows for the lookup, but a scheme counts as existing if its id is
     * found in either table. Package ids are deduplicated and scheme ids are not, so two rows with
     * the same missing scheme add two to the total.
     */
    private Map<String, List<Long>> filterId(DynamicObjectCollection migObjEntries){
        //1、获取计划触发、流程和方案包的旧的list
        List<Long> planIdListOld = new ArrayList<>(8);
        List<Long> flowIdListOld = new ArrayList<>(8);
        List<Long> packageIdListOld = new ArrayList<>(8);
        for (DynamicObject entry : migObjEntries) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            Long packageId = migObj.getLong("solutionpackageid");
            packageIdListOld.add(packageId);
            String initType = entry.getString("integrattype");
            if("isc_data_copy_trigger".equals(initType)){
                planIdListOld.add(entry.getLong("schemeid"));
            }else{
                flowIdListOld.add(entry.getLong("schemeid"));
            }
        }

        //2、查询数据库中已存在的计划触发、流程和方案包
        QFilter planFilter = new QFilter("id", "in", planIdListOld);
        QFilter flowFilter = new QFilter("id", "in", flowIdListOld);
        QFilter packageFilter = new QFilter("id", "in", packageIdListOld);
        // Three queries run whatever the row count; the loop below then checks membership in
        // memory.
        List<Object> planIdListNew = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger", new QFilter[]{planFilter}, null, -1);
        List<Object> flowIdListNew = QueryServiceHelper.queryPrimaryKeys("isc_service_flow", new QFilter[]{flowFilter}, null, -1);
        List<Object> packageIdListNew = QueryServiceHelper.queryPrimaryKeys("isc_solution_center", new QFilter[]{packageFilter}, null, -1);
        //3、保留数据库中不存在的方案id和方案包id
        List<Long> schemeIdListFilter = new ArrayList<>(8);
        //过滤后的方案包id
        List<Long> packageIdListFilter = new ArrayList<>(8);
        for (DynamicObject entry : migObjEntries) {
                DynamicObject migObj = entry.getDynamicObject("migrateobject");
                Long packageId = migObj.getLong("solutionpackageid");
                Long sourceId = entry.getLong("schemeid");
                //数据库中不存在的方案包需要订阅，去重
            if(!(packageIdListNew.contains(packageId) )&& !packageIdListFilter.contains(packageId)){
                packageIdListFilter.add(packageId);
            }
            //数据库中不存在的方案需要部署
            if(!planIdListNew.contains(sourceId) && !flowIdListNew.contains(sourceId)){
                schemeIdListFilter.add(sourceId);
            }
        }
        Map<String, List<Long>> idListFilterMap = new HashMap<>(2);
        idListFilterMap.put(SCHEME,schemeIdListFilter);
        idListFilterMap.put(PACKAGE,packageIdListFilter);
        return idListFilterMap;

    }

    /**
     * Integer percent of done over total, rounded down: a total of 3 with 1 done gives 33. Zero
     * done gives 0 and done at or above the total gives 100, so the division only runs when done
     * lies between 1 and total minus 1, and the total is never zero there.
     */
    private int getGrowthRate(){
        int sum =  Integer.parseInt(this.getView().getPageCache().get(SUM_CACHE));
        int success = Integer.parseInt(this.getView().getPageCache().get(COMP_CACHE));
        if(success==0) return 0;
        if(success>=sum)return 100;
        return 100*success/sum;
    }

    private void openCommunityUrl(){
        // The help address comes from the form's opwebsite field.
        String url = (String)this.getModel().getValue(OPWEBSITE);
        this.getView().openUrl(url);
    }

    /**
     * The key page opens as a modal; no close callback is set, so nothing in this plugin reacts
     * when that page closes.
     */
    private void openKeyApplyPage(){
        BillShowParameter parameter= new BillShowParameter();
        parameter.setFormId("res_pub_thirdapp_apply");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }


}
