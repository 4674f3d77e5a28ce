// Stand-in for the runtime-permission library's result callback (obfuscated; the library is not
// served): b gets the granted permissions, a the denied ones.
package mb;

import java.util.List;

public interface j_2 {

	void b(List<String> permissions, boolean all);

	void a(List<String> permissions, boolean never);
}
