package eu.galriro.check.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the C++ checks that rely on the C++ language feature parser, type resolution and hierarchy phase. */
class CppMoreChecksTest extends CheckTestBase {

	/** C-style casts are reported once per statement; calls and conditions are not. */
	@Test
	void noCStyleCast() throws CheckException {
		// The cast with a space, "(char *) p", counts. Call parentheses, the if condition and
		// static_cast pass.
		assertEquals(List.of("2: Avoid using c-style casts", "3: Avoid using c-style casts"),
				findings(NoCStyleCastCheck.class, ELanguage.CPP, "src/a.cpp", """
						void f(int x, void *p) {
							long y = (long)x;
							char *c = (char *) p;
							if (x) { g(x); }
							long z = static_cast<long>(x);
						}
						"""));
	}

	/** Single-argument constructors must be explicit, copy, move and list constructors must not. */
	@Test
	void explicitConstructor() throws CheckException {
		// A(int x) is reported for lacking explicit. The explicit copy constructor is reported for
		// having it. The move constructor without explicit, the two-argument constructor and the
		// deleted A(long) pass.
		assertEquals(List.of("3: Constructor `A` should be declared explicit",
				"5: Constructor `A` shouldn't be declared explicit"),
				findings(ExplicitConstructorCheck.class, ELanguage.CPP, "src/a.h", """
						class A {
						public:
							A(int x);
							explicit A(double d);
							explicit A(const A &other);
							A(A &&other);
							A(int a, int b);
							A(long l) = delete;
						};
						"""));
	}

	/** A base class in one file needs a virtual destructor because a class in another file derives from it. */
	@Test
	void virtualDestructor() throws CheckException {
		// Root already has a virtual destructor. The finding points at the Base definition in
		// base.h, not at derived.cpp.
		assertEquals(List.of("src/base.h:1: Class Base should have a virtual destructor."),
				findings(VirtualDestructorCheck.class, List.of(new SourceFile("src/base.h", ELanguage.CPP, """
						class Base {
						public:
							~Base();
						};
						class Root {
						public:
							virtual ~Root();
						};
						""", false), new SourceFile("src/derived.cpp", ELanguage.CPP, """
						class Derived : public Base {
						};
						class Leaf : public Root {
						};
						""", false))));
	}

	/** Non-inline functions defined at top level of headers are reported, declarations and sources are not. */
	@Test
	void methodDefinitionInHeader() throws CheckException {
		String code = """
				int add(int a, int b) { return a + b; }
				inline int sub(int a, int b) { return a - b; }
				constexpr int one() { return 1; }
				template <typename T> T id(T t) { return t; }
				int mul(int a, int b);
				""";
		// The .hpp file is a header. Only add is reported; inline, constexpr, template definitions
		// and the declaration of mul pass.
		assertEquals(List.of("1: `add` should not be defined in the header"),
				findings(MethodDefinitionInHeaderCheck.class, ELanguage.CPP, "src/a.hpp", code));
		// The same code in a .cpp file gives no finding.
		assertEquals(List.of(), findings(MethodDefinitionInHeaderCheck.class, ELanguage.CPP, "src/a.cpp", code));
	}

	/**
	 * Forbidden types (a comma-separated option) are found in declarations, template arguments and return types, also
	 * through using namespace.
	 */
	@Test
	void cppForbiddenTypes() throws CheckException {
		assertEquals(List.of("2: Type `std::string` should not be used", "4: Type `std::string` should not be used",
				"5: Type `std::string` should not be used"),
				findings(CppForbiddenTypesCheck.class, ELanguage.CPP, "src/a.cpp", """
						#include <string>
						std::string name;
						using namespace std;
						string greet(int times) {
							vector<string> parts;
							int count = times;
							return "";
						}
						""", "Forbidden types", "std::wstring, std::string"));
	}
}
