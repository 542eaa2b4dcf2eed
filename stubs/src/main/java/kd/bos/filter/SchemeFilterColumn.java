/* Stand-in for the host platform: a column of a filter panel's schemes. */
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
}
