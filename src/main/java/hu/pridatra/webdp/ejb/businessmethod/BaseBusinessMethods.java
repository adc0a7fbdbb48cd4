/*
 * Defines annotated factory methods that each build a fresh operation object for an audited
 * entity: save, send notification, delete and generate reports. The descriptor on each method
 * carries its key, type, display name key and, where set, confirmation and parameter-provider
 * settings. Each factory passes its descriptor's methodKey string to the operation's constructor.
 * Only the notification operation is written inline here; the other three are built from separate
 * operation classes.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import hu.pridatra.webdp.api.businessmethod.BusinessMethodConstants;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BusinessMethodContainer(businessEntityClass = AuditedEntity.class)
public class BaseBusinessMethods implements BusinessMethodConstants, Serializable {

    private final Logger LOGGER = LoggerFactory.getLogger(BaseBusinessMethods.class);

    /**
     * The constructor argument repeats this descriptor's methodKey, so a rename has to change both
     * strings.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>> saveBusinessEntity() {
        return new DefaultBaseSaveMethod<>("saveBusinessEntityMethod");
    }

    @BusinessMethodDescriptor(methodKey = "sendNotification", type = BusinessMethodType.OPERATION, nameUniv = "wdp/sendNotification", functionParameterProviderClassName = "hu.pridatra.webdp.web.function.NotificationParameterEditComponent")
    WebdpOperationMethod<Void, AuditedEntity<?>> sendNotification() {
        // An anonymous subclass whose doProcess looks up the NotificationManager bean on every
        // run. It hands over the input entity together with the current execution context.
        return new WebdpOperationMethod<Void, AuditedEntity<?>>("sendNotification") {
            @Override
            protected Void doProcess(AuditedEntity<?> input) {
                ((NotificationManager) EJBHelper.getInstance().getEjb(NotificationManager.class)).sendNotification(input, getExecutionContext());
                // The output type is Void, so null is the only value this can return.
                return null;
            }
        };
    }

    /**
     * Marked as needing confirmation, with its own confirmation message key, unlike the save
     * operation above.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, AuditedEntity<?>> deleteBusinessEntity() {
        return new DefaultBaseDeleteMethod<>("deleteBusinessEntityMethod");
    }

    /**
     * The operation reads its report list and flags from the method execution parameters at run
     * time, as traced in BaseGenerateReportMethod.
     */
    @BusinessMethodDescriptor(methodKey = "generateReport", type = BusinessMethodType.OPERATION, nameUniv = "wdpreport/reportPrinting", confirmationRequired = true, functionParameterProviderClassName = "hu.pridatra.webdp.web.admin.report.ReportOperationParametersSelectorComponent")
    WebdpOperationMethod<List<PrintedReport>, AuditedEntity<?>> generateReport() {
        return new BaseGenerateReportMethod<>("generateReport");
    }

}
