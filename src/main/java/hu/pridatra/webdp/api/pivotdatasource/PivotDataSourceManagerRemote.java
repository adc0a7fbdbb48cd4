/*
 * Remote contract for fetching pivot content, with one call per row pivot structure kind, each
 * taking the same context and application name arguments.
 */
package hu.pridatra.webdp.api.pivotdatasource;

import hu.pridatra.webdp.model.component.pivot.FieldBasedRowPivotStructure;
import hu.pridatra.webdp.model.component.pivot.ValueBasedRowPivotStructure;

public interface PivotDataSourceManagerRemote {

	PivotContent getValueBasedRowPivotContent(PivotDataSourceContext context, ValueBasedRowPivotStructure structure,
			String applicationName);

	PivotContent getFieldBasedRowPivotContent(PivotDataSourceContext context, FieldBasedRowPivotStructure structure,
			String applicationName);

}
