/*
 * Registers two operation methods for DocumentEntity, one for save and one for delete. Each
 * factory method returns an anonymous method object that passes its input to the DocumentManager
 * EJB, which is looked up through EJBHelper on every call. The object's own execution context is
 * passed along, so saving and deleting happen inside the manager.
 */
package hu.pridatra.webdp.ejb.document;

import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = DocumentEntity.class)
public class DocumentBusinessMethods {

   @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
                             type = BusinessMethodType.OPERATION,
                             nameUniv = "wdp/50")
   WebdpOperationMethod<DocumentEntity, DocumentEntity> saveDocument() {
      // The key given to the constructor repeats the descriptor's methodKey, so the two strings
      // must be changed together.
      return new BaseSaveMethod<DocumentEntity, DocumentEntity>("saveBusinessEntityMethod") {

       @Override
       protected DocumentEntity doSave(DocumentEntity businessEntity) {
           // Returns the document as saved by the manager, not the input, so any id or version
           // assigned during the save reaches the caller.
           return EJBHelper.getInstance().getEjb(DocumentManager.class)
                   .saveDocument(businessEntity, getExecutionContext());
       }
      };
   }

   @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
           type = BusinessMethodType.OPERATION,
           nameUniv = "wdp/80")
   WebdpOperationMethod<Void, DocumentEntity> deleteDocument() {
       // The result type is Void, so the operation reports nothing back beyond finishing without
       // an exception.
       return new WebdpOperationMethod<Void, DocumentEntity>("deleteBusinessEntityMethod") {

           @Override
           protected Void doProcess(DocumentEntity input) {
               EJBHelper.getInstance().getEjb(DocumentManager.class)
                       .deleteDocument(input, getExecutionContext());
               // Null is the only value a Void method can return.
               return null;
           }
       };
   }
}
