/*
 * Holds one pivot result: the list of rows plus the set of column ids that go with them. Both
 * collections are kept exactly as passed in, so getters hand back those same instances.
 */
package hu.pridatra.webdp.api.pivotdatasource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class PivotContent implements Serializable {

	private ArrayList<PivotRow> rows;

	private HashSet<Serializable> columnIds;

	public PivotContent(ArrayList<PivotRow> rows, HashSet<Serializable> columnIds) {

		this.rows = rows;
		this.columnIds = columnIds;

	}

	public ArrayList<PivotRow> getRows() {

		return rows;

	}

	public void setRows(ArrayList<PivotRow> rows) {

		this.rows = rows;

	}

	public HashSet<Serializable> getColumnIds() {

		return columnIds;

	}

	public void setColumnIds(HashSet<Serializable> columnIds) {

		this.columnIds = columnIds;

	}

}
