/*
 * Reports C# endpoint methods in which a URL parameter, at its first use as a call argument, is
 * passed to an Async method of an HttpClient variable. A URL parameter is an identifier that
 * follows a STRING token or Uri in the parameter list. execute builds the set of endpoint
 * attribute names and hands each method carrying one of them to processMethod. For each URL name,
 * processMethod scans the method's statements until processStatement finds the name as the first
 * argument of a call. A statement that builds a new Uri from the name appends the new variable to
 * the list, and that variable is then traced the same way. Type resolution decides whether the
 * called object is an HttpClient.
 */
package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@Check(id = "cqse-avoid-endpoint-using-unchecked-url",
        languages = ELanguage.CS, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class AvoidEndpointUsingUncheckedUrlCheck extends CheckImplementationBase {


    private static final String FINDINGS_MESSAGE = "Endpoint using an unchecked URL can be insecure: ";
    // Short attribute names; these match only when the file names one of the two MVC namespaces at
    // top level.
    private static final Set<String> REST_ENDPOINTS = Set.of("HttpGet", "HttpPost", "HttpPut", "HttpDelete",
            "HttpPatch", "HttpHead", "HttpOptions");
    // Fully qualified names match in every file.
    private static final Set<String> REST_ENDPOINTS_FULLY_QUALIFIED = Set.of("Microsoft.AspNetCore.Mvc.HttpGet",
            "Microsoft.AspNetCore.Mvc.HttpPost", "Microsoft.AspNetCore.Mvc.HttpPut", "Microsoft.AspNetCore.Mvc.HttpDelete",
            "Microsoft.AspNetCore.Mvc.HttpPatch", "Microsoft.AspNetCore.Mvc.HttpHead", "Microsoft.AspNetCore.Mvc.HttpOptions");

    private static final Set<String> REST_ENDPOINTS_FULLY_QUALIFIED_OLD = Set.of("System.Web.Mvc.HttpGet",
            "System.Web.Mvc.HttpPost", "System.Web.Mvc.HttpPut", "System.Web.Mvc.HttpDelete",
            "System.Web.Mvc.HttpPatch", "System.Web.Mvc.HttpHead", "System.Web.Mvc.HttpOptions");

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfTypes(
                context.getAbstractSyntaxTree(getCodeViewOption()), Set.of(EShallowEntityType.METHOD));

        // Computed once per file, since it depends only on the root entity's meta children.
        Set<String> namesOfRestEndpoints = getNamesOfRestEndpoints();
        for(ShallowEntity method: methods){
            if(isUrlArgument(method, namesOfRestEndpoints)){
                processMethod(method);
            }
        }
    }

    private Set<String> getNamesOfRestEndpoints() throws CheckException{
        Set<String> namesOfRestEndpoints = new HashSet<>();
        namesOfRestEndpoints.addAll(REST_ENDPOINTS_FULLY_QUALIFIED);
        namesOfRestEndpoints.addAll(REST_ENDPOINTS_FULLY_QUALIFIED_OLD);

        // Only direct meta children of the root are checked, so a namespace named only inside a
        // nested entity does not enable the short names.
        List<ShallowEntity> metaChildren = context.getRootEntity(getCodeViewOption()).getChildrenOfType(EShallowEntityType.META);
        for(ShallowEntity meta: metaChildren){
            if("Microsoft.AspNetCore.Mvc".equals(meta.getName()) || "System.Web.Mvc".equals(meta.getName())){
                namesOfRestEndpoints.addAll(REST_ENDPOINTS);
                // The short names are the same for both namespaces, so one match is enough.
                break;
            }
        }
        return namesOfRestEndpoints;
    }

    private static boolean isUrlArgument(ShallowEntity method, Set<String> namesOfRestEndpoints){
        // True when the method carries an attribute whose name is in namesOfRestEndpoints.
        return LanguageFeatureParser.CS.hasAnnotation(method, namesOfRestEndpoints);
    }

    private static List<String> getUrlArguments(ShallowEntity method){
        List<String> urlVariables = new ArrayList<>();
        // Tokens inside the first parenthesised list of the method header, which is its parameter
        // list.
        List<IToken> parameterListTokens = TokenStreamUtils.tokensBetweenWithNesting(method.ownStartTokens(), ETokenType.LPAREN,
                ETokenType.RPAREN);
        // Pairs each token with the next one, so the loop stops one short of the end. For (int id,
        // Uri target), only the pair Uri, target matches, and target is collected; an empty list
        // yields no names.
        for(int i=0; i<parameterListTokens.size()-1; i++){
            IToken parameterToken = parameterListTokens.get(i+1); //potential name of url endpoint variable
            if(isUrlArgument(parameterListTokens.get(i), parameterToken)){
                urlVariables.add(parameterToken.getText());
            }
        }
        return urlVariables;
    }

    private static boolean isUrlArgument(IToken previousParameterToken, IToken parameterToken){
        return parameterToken.getType() == ETokenType.IDENTIFIER &&
                (previousParameterToken.getType() == ETokenType.STRING ||
                        (previousParameterToken.getType() == ETokenType.IDENTIFIER && "Uri".equals(previousParameterToken.getText())));
    }

    private void processMethod(ShallowEntity method) throws CheckException {
        List<String> urlVariables = getUrlArguments(method);
        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(),
                EShallowEntityType.STATEMENT);
        // An indexed loop is used because processStatement may append names created from a URL.
        // Appended names are traced in later iterations, whereas a for-each over the growing
        // ArrayList would fail with ConcurrentModificationException.
        for(int i=0; i<urlVariables.size(); i++){
            for(ShallowEntity statement: statements){
                // Statements come from all nested levels of the method, and the order in which
                // they are listed decides which usage counts as the first.
                boolean firstUrlUsageFound = processStatement(statement, urlVariables.get(i), urlVariables);
                if(firstUrlUsageFound){
                    break; // Only the first usage of the URL is considered
                }
            }
        }
    }

    private boolean processStatement(ShallowEntity statement, String urlVariable, List<String> urlVariables) throws CheckException{
        List<IToken> tokens = statement.ownStartTokens();
        int indexUrlAsArgument = firstIndexOfVariableIfMethodArgument(tokens, urlVariable);

        if(indexUrlAsArgument != -1){
            // The argument sits two tokens after the called method's name: in
            // client.GetAsync(url), GetAsync is at index 2 and url at index 4.
            int methodIndex = indexUrlAsArgument - 2;

            // A Uri built from the URL is tracked under its new name instead of being reported.
            Optional<String> createdUri = getNameIfStatementCreatesUri(tokens);
            if(createdUri.isPresent()){
                urlVariables.add(createdUri.get());
            } else if(isCriticalMethodCall(statement, tokens, methodIndex)){
                buildFinding(FINDINGS_MESSAGE + urlVariable, buildLocation().forToken(tokens.get(indexUrlAsArgument))).createAndStore();
            }
            // Any usage as a first call argument ends the search for this variable, whether or not
            // it was reported.
            return true;
        }
        return false;
    }

    private static int firstIndexOfVariableIfMethodArgument(List<IToken> statementTokens, String variable) {
        int index = TokenStreamTextUtils.findFirst(statementTokens, variable);
        // Covers the not-found result (-1) and positions 0 and 1, which lack the two tokens needed
        // before a call argument.
        if (index < 2) {
            return -1;
        }
        // Only the first textual occurrence is checked. It must directly follow an opening
        // parenthesis that follows an identifier, which makes the variable the first argument of a
        // call; a later occurrence that fits is ignored.
        return (statementTokens.get(index - 1).getType() == ETokenType.LPAREN &&
                statementTokens.get(index - 2).getType() == ETokenType.IDENTIFIER) ? index : -1;
    }

    private static Optional<String> getNameIfStatementCreatesUri(List<IToken> statementTokens){
        // Eight tokens is the shortest statement of the form Type name = new Uri ( x ), and the
        // check also keeps the access to index 4 within bounds.
        if(statementTokens.size() < 8){
            return Optional.empty();
        }
        String constructorName = statementTokens.get(4).getText();
        if(TokenStreamUtils.startsWith(statementTokens, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.NEW)
        && "Uri".equals(constructorName)){ // Tokens like "=", "new" and "Uri" only used for cautious checking
            // For Uri target = new Uri(url); this returns target.
            return Optional.of(statementTokens.get(1).getText());
        }
        return Optional.empty();
    }

    private boolean isCriticalMethodCall(ShallowEntity statement, List<IToken> statementTokens, int methodIndex) throws CheckException {
        // Requires object.Method just before the argument. A call without a receiver, such as
        // Send(url), has methodIndex 0 and is never reported.
        if (methodIndex < 2 || statementTokens.get(methodIndex - 2).getType() != ETokenType.IDENTIFIER
                || statementTokens.get(methodIndex - 1).getType() != ETokenType.DOT) { // no object method call
            return false;
        }
        String objectName = statementTokens.get(methodIndex - 2).getText();
        String methodName = statementTokens.get(methodIndex).getText();
        // Both the receiver's type and an Async suffix on the method name are needed, as in
        // client.GetAsync(url) with client declared as HttpClient.
        return isObjectOfTypeHttpClient(statement, objectName) && (methodName != null && methodName.endsWith("Async"));
    }


    private boolean isObjectOfTypeHttpClient(ShallowEntity statement, String objectName) throws CheckException {

        // Type information comes from the filtered view, scoped to this statement.
        ScopedTypeLookup lookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(statement);

        if(lookup.containsVariable(objectName)){

            TypedVariable typeInfo = lookup.getTypeInfo(objectName);

            // Generic parameters are stripped before comparing with HttpClient; a variable without
            // type info yields false.
            return typeInfo != null && "HttpClient".equals(typeInfo.getTypeNameWithoutGenericTypeParameter());
        }

        return false;
    }

}
