/*
 * Ordinary page-backed state, differing from StateMachineState only by building concrete instances
 * and reporting its active flag to the editor.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.humantask.HumanTask;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateMachineNormalState extends StateMachineState {

	public StateMachineNormalState() {
	}

	public StateMachineNormalState(String id, String nameUniv, List<StateMachineTransition> transitions, String pageId, String pageRuleId,
			BigDecimal posX, BigDecimal posY, Set<HumanTask> humanTasks) {
		super(id, nameUniv, transitions, pageId, pageRuleId, posX, posY, humanTasks);
	}

	/**
	 * Unlike the base and pseudo nodes, which always report active as false, this passes the
	 * state's own active flag.
	 */
	@Override
	public Map<String, Object> getUIConfig() {
		Map<String, Object> params = Maps.newHashMap();
		params.put("active", active);
		params.put("type", "COMMON");
		return params;
	}
}
