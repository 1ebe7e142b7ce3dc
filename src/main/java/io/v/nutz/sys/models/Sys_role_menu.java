/*
 * Link row between role and menu, keyed by the pair of ids together.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

@Data
@Table("sys_role_menu")
@PK({"roleId", "menuId"})
public class Sys_role_menu {
    private String roleId;
    private String menuId;
}
