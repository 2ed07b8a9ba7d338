package kd.imsc.dmw.entity;

/**
 * 动态列参数
 *
 */

public class DynaColumnParam {
}
