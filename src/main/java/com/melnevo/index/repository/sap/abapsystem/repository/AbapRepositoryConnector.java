package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.StepProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import org.conqat.engine.index.shared.RepositoryException;

/**
 * The repository of an ABAP connector as its analysis steps read it: the Git directory
 * {@code <clone directory>/sap.abap.system/<SAP connection>/git} that the SAP importer fills, read like the repository
 * of a Git connector. The descriptor gives the triggers its location.
 */
public class AbapRepositoryConnector extends GitRepositoryConnector {

	/** The trigger parameter with the SAP connection that exports into the repository. */
	public static final String SAP_CONNECTION_IDENTIFIER_PARAMETER = "sap-connection-identifier";

	/** The SAP connection that exports into the repository. */
	@StepParameter(SAP_CONNECTION_IDENTIFIER_PARAMETER)
	/* package */ String sapConnectionIdentifier;

	/**
	 * Opens the repository for the step. The parallel task executor is not used: the Git connection reads on the
	 * step's thread.
	 */
	public IRepositoryConnection createConnection(StepProfilingMonitor profilingMonitor, AnalysisStepBase step,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// The time to open the repository is recorded under a label that names the SAP connection,
		// so profiles tell connections apart. The repository is opened by another createConnection
		// overload, which gets neither the step nor the executor.
		return profilingMonitor.measure("Opening the Git repository of SAP connection " + sapConnectionIdentifier,
				this::createConnection);
	}
}
