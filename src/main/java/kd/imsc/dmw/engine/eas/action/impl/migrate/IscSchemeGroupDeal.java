/*
 * Runs each group of integration scheme configs in parallel on a shared pool. For every map entry,
 * the factory builds the scheme callers, a SchemeAndFlowCaller wraps them, and the wrapper is
 * submitted. The calling thread then polls the futures, adding each newly finished batch to the
 * progress complete count. Finally it joins all the groups' string results in the order the map
 * values were iterated.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.AbstractIscScheme;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.IscSchemeCallerFactory;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.SchemeAndFlowCaller;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 触发流程组处理类，多个分组线程执行
 *
 */
public class IscSchemeGroupDeal {

    private static final Log logger = LogFactory.getLog(IscSchemeGroupDeal.class);

    /**
     * This pool is static, so every instance and every concurrent deal call submits to the same
     * pool.
     */
    private static final ThreadPool CACHED_THREAD_POOL = ThreadPools.newCachedThreadPool("MigrateIscSchemeExcutePool", 8, 16);

    private final MigrateContext context;

    private final Map<Long, List<MigrateIscSchemeConfig>> iscSchemeConfigs;

    private ActionProgress progress;

    public IscSchemeGroupDeal(MigrateContext context, Map<Long, List<MigrateIscSchemeConfig>> iscSchemeConfigs, ActionProgress progress) {
        super();
        this.context = context;
        this.iscSchemeConfigs = iscSchemeConfigs;
        this.progress = progress;
    }

    public List<String> deal() {

        List<String> results = new ArrayList<>(iscSchemeConfigs.size());

        List<Future<List<String>>> futures = new ArrayList<>(16);
        for (List<MigrateIscSchemeConfig> configs : iscSchemeConfigs.values()) {
            List<AbstractIscScheme> schemeCallers = IscSchemeCallerFactory.getSchemeCaller(configs, context);
            SchemeAndFlowCaller schemeAndFlowCaller = new SchemeAndFlowCaller(schemeCallers);
            Future<List<String>> future = CACHED_THREAD_POOL.submit(schemeAndFlowCaller);
            futures.add(future);
        }

        // 这里需要等待所有任务执行完成，更新进度
        int complete = 0;
        // The loop polls continuously until every future reports done, adding only the change each
        // time. For example, with 5 groups where 2 finish and later all 5 have finished, the count
        // grows by 2 and then by 3.
        while (complete != futures.size()) {
            int endCount = Math.toIntExact(futures.stream().filter(Future::isDone).count());
            if (endCount > complete) {
                int added = endCount - complete;
                complete = endCount;
                // 更新进度
                progress.updateComplete(progress.getComplete() + added);
            }
        }

        // Every future is already done, so get returns at once. The first failed group in
        // iteration order throws DmwBizException, and the results gathered so far are discarded.
        futures.forEach(f -> {
            try {
                results.addAll(f.get());
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e);
                throw new DmwBizException(
                    ResManager.loadKDString("执行集成方案组时发生异常", "IscSchemeGroupDeal_0", "imsc-dmw-platform", new Object[0]), e);
            }
        });

        return results;
    }

}
