/*
 * Contract for a serializable source that builds PivotContent from either a value-based or a
 * field-based row pivot structure, each call scoped by a context and an application name.
 */
package hu.pridatra.webdp.api.pivotdatasource;

import hu.pridatra.webdp.model.component.pivot.FieldBasedRowPivotStructure;
import hu.pridatra.webdp.model.component.pivot.ValueBasedRowPivotStructure;

import java.io.Serializable;

public interface PivotDataSource extends Serializable {

	PivotContent getValueBasedRowPivotContent(PivotDataSourceContext context, ValueBasedRowPivotStructure structure,
			String applicationName);

	PivotContent getFieldBasedRowPivotContent(PivotDataSourceContext context, FieldBasedRowPivotStructure structure,
			String applicationName);

}
