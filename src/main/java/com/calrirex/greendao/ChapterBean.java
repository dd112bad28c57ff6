/*
 * A plain holder for one CHAPTER row. ChapterDao copies its seven fields to and from the row: id
 * goes to _id, and title through newpath follow in column order.
 */
package com.calrirex.greendao;

/**
 * One chapter of a menu: its text (HTML in content) and its audio. Rows of the CHAPTER table.
 */
public class ChapterBean {
    /**
     * Boxed so it can be null. Null means the row has no key yet, and ChapterDao fills in the new
     * row id after an insert.
     */
    private Long id;
    private String title;
    private String content;
    private String mp3path;
    private String menuName;
    private String typeName;
    private String newpath;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMp3path() {
        return mp3path;
    }

    public void setMp3path(String mp3path) {
        this.mp3path = mp3path;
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

    public String getNewpath() {
        return newpath;
    }

    public void setNewpath(String newpath) {
        this.newpath = newpath;
    }
}
