/*
 * Tests two Spring checks with sources held in text blocks. The first test passes a single source
 * string. The second builds SourceFile objects and passes a list, so one check can see a bean's
 * scope in one file and its injection in another. The findings of a multi-file run carry the file
 * path before the line number.
 */
package eu.galriro.check.java.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Spring checks. */
class SpringChecksTest extends CheckTestBase {

	/** Voters and permission evaluators must be able to deny access. */
	@Test
	void authorizationsStrongDecisions() throws CheckException {
		assertEquals(List.of("4: `vote` method should return at least one time `ACCESS_DENIED`",
				"7: `hasPermission` method should return at least one time `false`"),
				findings(AuthorizationsStrongDecisionsCheck.class, """
						import org.springframework.security.access.AccessDecisionVoter;
						import org.springframework.security.access.PermissionEvaluator;
						class A implements AccessDecisionVoter<Object>, PermissionEvaluator {
							public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
								return ACCESS_GRANTED;
							}
							public boolean hasPermission(Authentication authentication, Object target, Object permission) {
								return true;
							}
						}
						class B implements AccessDecisionVoter<Object> {
							public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
								return object == null ? ACCESS_GRANTED : ACCESS_DENIED;
							}
						}
						"""));
	}

	/** Auto-wiring a bean whose scope another file declares as non-singleton into a singleton is reported. */
	@Test
	void nonSingletonAutowiredInSingleton() throws CheckException {
		// This file holds the only declaration of a scope, @Scope("request"), which makes
		// RequestData a non-singleton bean.
		SourceFile request = new SourceFile("src/RequestData.java", ELanguage.JAVA, """
				package com.example;
				import org.springframework.context.annotation.Scope;
				import org.springframework.stereotype.Component;
				@Component
				@Scope("request")
				public class RequestData {
				}
				""", false);
		SourceFile service = new SourceFile("src/Service.java", ELanguage.JAVA, """
				package com.example;
				import org.springframework.beans.factory.annotation.Autowired;
				import org.springframework.stereotype.Service;
				@Service
				public class SingletonService {
					@Autowired
					private RequestData requestData;
					@Autowired
					private Helper helper;
					public SingletonService(RequestData data) {
					}
				}
				""", false);
		// Each expected finding names its file and ends with the kind of injection found, either a
		// field or a single argument constructor.
		assertEquals(List.of("src/Service.java:7: Don't auto-wire this non-Singleton bean into a Singleton bean "
				+ "(autowired field)", "src/Service.java:10: Don't auto-wire this non-Singleton bean into a Singleton "
						+ "bean (single argument constructor)"),
				findings(NonSingletonAutowiredInSingletonCheck.class, List.of(request, service)));
		// Without the RequestData file the scope is unknown, so the same service source gives no
		// findings.
		assertEquals(List.of(), findings(NonSingletonAutowiredInSingletonCheck.class, List.of(service)));
	}
}
