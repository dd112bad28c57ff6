package com.calrirex.greendao;

/**
 * One menu (a book, a film, a speech ...) of a category: rows of the MENU table. typeName is the
 * category title, or "tuijian" for the recommended menus.
 */
public class MenuBean {
    private Long id;
    private String menuName;
    private String typeName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
