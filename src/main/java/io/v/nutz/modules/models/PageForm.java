/*
 * Request binding for list pages; missing parameters default to page 1, ten rows per page and an
 * empty keyword.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 列表页的分页、排序与快速检索参数
 */
@Data
public class PageForm {
    private Integer pageNumber = 1;
    private int pageSize = 10;
    private String searchName;
    private String searchKeyword = "";
    /** 排序列 */
    private String pageOrderName;
    /** ascending 或 descending */
    private String pageOrderBy;
}
