/*
 * Recognizes and checks the system property that holds the system state, which is the property in
 * the "wdp" business module whose section and reference name are both "systemState". Validation
 * acts only on that property and checks, in order, the field type, the enum-based code-base
 * descriptor, and then, if a value is set, that the value parses as a SystemState constant. Each
 * failed check throws a ValidationException that carries a message key and its parameters. The
 * class has only static members and cannot be instantiated.
 */
package hu.pridatra.webdp.ejb.systemstate;

import hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.systemstate.SystemState;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;

public final class SystemStateManagerUtil {

	private SystemStateManagerUtil(){
	}

	public static boolean isSystemStateSystemProperty(SystemPropertyEntity sysProp){
		// A null property or a property without a module yields false rather than an exception,
		// and all three identifiers must match exactly.
		return (sysProp != null && sysProp.getBusinessModule() != null && "wdp".equals(sysProp.getBusinessModule().getId()) &&
				"systemState".equals(sysProp.getSection()) &&
				"systemState".equals(sysProp.getReferenceName()));
	}

	/**
	 * Any other property, including null, passes without a check.
	 */
	public static void validateSystemStateSystemProperty(SystemPropertyEntity sysProp) throws ValidationException {
		if (isSystemStateSystemProperty(sysProp)) {
			if (!FieldType.CodeBaseField.equals(sysProp.getType())) {
				throw new ValidationException("System property "+sysProp.getId()+" has invalid type!",
						new ValidationResult("wdp/SysStateSysParamInvalidFieldType", new Object[]{sysProp.getId()}));
			}
			String codeBaseId = BasicDescriptorItemUtil.getEnumCodeBaseId(SystemState.class);
			// The instanceof test comes first so the casts cannot fail; a null descriptor also
			// fails the check.
			if (!(sysProp.getDescriptor() instanceof CodeBaseFieldDescriptor) || !((CodeBaseFieldDescriptor) sysProp.getDescriptor()).isEnumBased() ||
					!codeBaseId.equals(((CodeBaseFieldDescriptor) sysProp.getDescriptor()).getCodeBaseCode())) {
				throw new ValidationException("System property "+sysProp.getId()+" has invalid codebase!",
						new ValidationResult("wdp/SysStateSysParamInvalidCodeBase", new Object[]{codeBaseId, new UnivParameter(SystemState.class.getAnnotation(CodeListBasedEnum.class).univId()), sysProp.getId()}));
			}
			// A null value is accepted here, and only a set value must name a constant; valueOf is
			// case-sensitive, so "ONLINE" passes but "online" throws.
			if (sysProp.getValue() != null) {
				try {
					SystemState.valueOf(sysProp.getValue());
				} catch (IllegalArgumentException e) {
					throw new ValidationException("Invalid SystemState value in system property "+sysProp.getId()+"!",
							new ValidationResult("wdp/SysStateSysParamInvalidValue", new Object[]{sysProp.getId(), codeBaseId, new UnivParameter( SystemState.class.getAnnotation(CodeListBasedEnum.class).univId())}));
				}
			}
		}
	}
}
