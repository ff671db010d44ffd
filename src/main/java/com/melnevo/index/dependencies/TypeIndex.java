package com.melnevo.index.dependencies;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The types that the analysed C# files declare and use. It reads the store of the {@link TokenElementIndex}, so that
 * opened at a commit it knows the files of that commit.
 */
@Index(name = TokenElementIndex.NAME, valueClasses = TokenElementInfo.class)
public class TypeIndex implements IProjectIndex {

	/** A type declaration: its kind and name. */
	private static final Pattern DECLARATION = Pattern.compile("\\b(?:class|struct|interface|enum|record)\\s+(\\w+)");

	/** The analysed files by uniform path. */
	private final ValueIndex<TokenElementInfo> elements;

	/** Constructor. */
	public TypeIndex(IStore store) {
		// The @Index name is that of TokenElementIndex, so this reads the analysed files stored by
		// that index, keyed by uniform path.
		elements = ValueIndex.forSerializable(store);
	}

	/** Returns the names of the types that each of the files declares (none for a file that is not analysed). */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		List<List<String>> typeNames = new ArrayList<>();
		// Null entries are handled, one per requested path. The result therefore keeps the order
		// of the paths and holds an empty list for a path that is not analysed.
		for (TokenElementInfo element : elements.getValues(uniformPaths)) {
			List<String> names = new ArrayList<>();
			if (element != null) {
				// The file's language is not checked here, so any analysed file whose text has a
				// keyword followed by a name yields that name. For "public sealed class Foo :
				// Bar", the name is "Foo".
				Matcher matcher = DECLARATION.matcher(element.getText());
				while (matcher.find()) {
					names.add(matcher.group(1));
				}
			}
			typeNames.add(names);
		}
		return typeNames;
	}

	/** Returns the uniform paths of the C# files that use (or declare) each of the types. */
	public List<List<String>> getFilesForTypes(List<String> typeNames) throws StorageException {
		List<TokenElementInfo> csFiles = new ArrayList<>();
		// All files are read once, before the loop over the types. Each type is then matched
		// against every C# text, so the cost grows with files times types.
		for (TokenElementInfo element : elements.getValues(elements.getAllKeys())) {
			if (element != null && element.getLanguage() == ELanguage.CS) {
				csFiles.add(element);
			}
		}
		List<List<String>> files = new ArrayList<>();
		for (String typeName : typeNames) {
			// Quoting keeps characters of the name literal. The word boundaries stop "Foo" from
			// matching "FooBar", but "Foo" still matches in "Foo.Bar" and "new Foo()".
			Pattern use = Pattern.compile("\\b" + Pattern.quote(typeName) + "\\b");
			files.add(csFiles.stream().filter(element -> use.matcher(element.getText()).find())
					.map(TokenElementInfo::getUniformPath).toList());
		}
		return files;
	}
}
