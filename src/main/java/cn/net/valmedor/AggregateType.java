/*
 * Lists the aggregate kinds a result column can be computed with.
 */
package cn.net.valmedor;

public enum AggregateType {
    groupby,
    countall,
    /**
     * 当前处理组内所有数据条数/如果参数为*就等于countall
     */
    count,
    sum,
    max,
    avg,
    min,
    maxString, minString;

}
