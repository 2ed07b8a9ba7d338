package kd.imsc.dmw.businesssys;

/**
 * @Description: 其他系统处理标准
 */
public interface IOtherSystemHandle {

    /**
     * 处理数据
     */
    void handleData();

}
