package unnamed;

/** An effect record (module "efct"): a buff or passive-skill effect with its description. */
public class Effect extends Record {

	public Effect() {
	}

	@Override
	public Record copy(Record obj) {
		return super.copy(obj == null ? new Effect() : obj);
	}
}
