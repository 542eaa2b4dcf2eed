package kd.fi.fa.formplugin;

/**
 * 自定义因子信息：变动单分录行的一个自定义因子。
 */
class FieldEntry {
}
