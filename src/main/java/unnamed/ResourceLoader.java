package unnamed;

/** Source of parsed game resources by name, e.g. a ModuleDefinition for "equp.cxml". */
public interface ResourceLoader {
	/** The resource, or null when there is none. */
	Object getResource(String name);
}
