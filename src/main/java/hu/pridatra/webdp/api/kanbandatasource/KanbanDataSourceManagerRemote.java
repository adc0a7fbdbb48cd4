package hu.pridatra.webdp.api.kanbandatasource;

/** Kanban adatforrások betöltésére szolgáló API távoli hívásokhoz.
 *
 */
public interface KanbanDataSourceManagerRemote {
	/**
	 * Lekérdezi a megadott forrásból a kanban tábla tartalmát.
	 *
	 * @param context adatforrás kontextus
	 * 
	 * @return a kanban tábla tartalma
	 */
	KanbanContent getKanbanContent(KanbanDataSourceContext context);
}
