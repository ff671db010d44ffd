package com.melnevo.service.testimpact;

import com.melnevo.service.base.ApiBase;

/** Base of the services that reduce test suites (test minimization). */
public abstract class TestReductionApiBase extends ApiBase {
}
