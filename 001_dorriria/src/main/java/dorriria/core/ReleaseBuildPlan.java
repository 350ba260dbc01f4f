/*
 * Builds a release for several elements by delegating to one sub plan per element, which the
 * runner creates. Resolving creates the sub plans, then configures each one and adds its releases
 * to the runner. Building appends each sub plan's actions in the same order.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.impl.Task;
import dorriria.core.run.ReleaseRunner;
import dorriria.core.util.DorriRiaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReleaseBuildPlan extends BuildPlan {

	final ReleaseRunner runner;
	final Collection<CElement> cElements;
	private final List<BuildPlan> subPlans;

	public ReleaseBuildPlan(ReleaseRunner runner, Collection<CElement> cElements) {
		super(runner, "release");
		this.cElements = cElements;
		this.subPlans = new ArrayList<BuildPlan>(cElements.size());
		this.runner = runner;
	}

	@Override
	protected Collection<CElement> gatherReleases() throws DorriRiaException {
		// This plan has no releases of its own; they are collected from the sub plans in
		// resolveAndConfigure_.
		throw new Error("Should not happen!");
	}

	@Override
	protected void resolveBuilders(Scope scope) throws DorriRiaException {
		// nop
	}

	@Override
	protected void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
		report.startResolveMain();

		resolveDependencies();

		report.endResolveMain();

		// resolveDependencies must run first, since it fills the subPlans list that this loop
		// walks.
		for (BuildPlan bp : subPlans) {
			bp.resolveAndConfigure(scope, builderScope);
			runner.releases.addAll(bp.gatherReleases());
		}
	}

	void resolveDependencies() throws DorriRiaException {
		for (CElement ce : cElements) {
			BuildPlan subPlan = runner.newBuildPlan(ce);
			subPlans.add(subPlan);
			report.addPlan(subPlan);
			report.configure(ce.key.ekey, ce.configurationSelected);
		}
	}

	@Override
	protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
		for (BuildPlan subPlan : subPlans) {
			subPlan.buildActionList(queue, task);
		}
	}

}
