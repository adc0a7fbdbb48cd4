package hu.pridatra.webdp.api.kanbandatasource;

/** Kanban adatforrások betöltésére szolgáló API
 *
 */
public interface KanbanDataSourceManager extends KanbanDataSourceManagerRemote {
}
