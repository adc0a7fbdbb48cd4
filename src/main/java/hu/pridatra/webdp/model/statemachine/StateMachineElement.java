package hu.pridatra.webdp.model.statemachine;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Base of the nodes and transitions of a state machine: an id, unique within the machine, and the
 * universal language id of its name. Two elements of the same class with the same id are equal.
 */
public abstract class StateMachineElement implements Serializable {

	private String id;
	private String nameUniv;

	StateMachineElement() {
	}

	StateMachineElement(String id, String nameUniv) {
		this.id = id;
		this.nameUniv = nameUniv;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNameUniv() {
		return nameUniv;
	}

	public void setNameUniv(String nameUniv) {
		this.nameUniv = nameUniv;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass().equals(obj.getClass()) && Objects.equal(id, ((StateMachineElement) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
