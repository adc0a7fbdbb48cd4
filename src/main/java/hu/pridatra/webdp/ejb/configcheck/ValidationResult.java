/*
 * Node of the validation result tree, holding one validated entity, its own messages and the
 * results of related entities validated from it. ConfigValidator builds the tree.
 * ConfigCheckManagerBean adds unreferenced warnings as extra children of the root and then
 * flattens the tree into rows. isValid and toString both walk it recursively.
 */
package hu.pridatra.webdp.ejb.configcheck;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.IndentedStringBuilder;

import java.util.List;

public class ValidationResult {
    private final Object entity;
    private final List<ValidationMessage> messages = Lists.newArrayList();
    private final List<ValidationResult> relatedResults = Lists.newArrayList();

    /**
     * Package-private, so results are created only inside this package; a null entity fails the
     * Assert.
     */
    ValidationResult(Object entity) {
        Assert.notNull(entity, "Entity must be not null");
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public List<ValidationMessage> getMessages() {
        return messages;
    }

    public List<ValidationResult> getRelatedResults() {
        return relatedResults;
    }

    public void addValidationMessage(ValidationMessage validationMessage) {
        Assert.notNull(validationMessage);
        messages.add(validationMessage);
    }

    /**
     * A node is valid only when it has no messages and every related result is valid, checked
     * recursively; the loop returns at the first invalid child. For example, a root with no
     * messages but one child holding a warning is invalid, because warnings count the same as
     * errors.
     */
    public boolean isValid() {
        boolean valid = messages.isEmpty();
        if (valid && relatedResults != null) {
            for (ValidationResult relatedResult : relatedResults) {
                valid = relatedResult.isValid();
                if (!valid) {
                    return false;
                }
            }
        }
        return valid;
    }

    @Override
    public String toString() {
        return resultToString(0);
    }

    /**
     * Builds an indented dump that shows the entity by id when it is Identifiable, otherwise by
     * toString, followed by its class name. Valid nodes end with -> VALID and their children are
     * not printed. Invalid nodes list their own messages at indent 2 and print related results at
     * level + 2. A node that is invalid only through its children prints an empty Messages
     * section.
     */
    protected String resultToString(int level) {
        IndentedStringBuilder sb = new IndentedStringBuilder("", level);
        sb.appendWithIndent("Entity: ", 0).append(entity instanceof Identifiable ? (Object) ((Identifiable) entity).getId() : (Object) entity.toString()).append(" -  ").append(entity.getClass().getName());
        if (!isValid()) {
            sb.lineEnd();
            sb.appendWithIndent("Messages:", 1).append("\n");
            for (ValidationMessage message : messages) {
                sb.appendWithIndent(message.toString(), 2).lineEnd();
            }
            if (CollectionUtils.isNotEmpty(relatedResults)) {
                sb.appendWithIndent("Related elements:", 1).append("\n");
                for (ValidationResult relatedResult : relatedResults) {
                    sb.append(relatedResult.resultToString(level + 2)).lineEnd();
                }
            }
        } else {
            sb.append(" -> VALID").lineEnd();
        }
        return sb.toString();
    }
}
