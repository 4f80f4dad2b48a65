package cz.dorvezo.data.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * Conference group membership and the calls' back-references to their group.
 */
public class GroupTest {

	/**
	 * A Call without the engine: its constructor asks the engine for the call entry, and the
	 * group rules do not depend on it.
	 */
	private static Call call() throws Exception {
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		return (Call) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Call.class);
	}

	@Test
	public void addingSetsAndRemovingClearsTheGroup() throws Exception {
		Call first = call(), second = call();
		Group group = new Group();
		group.add(first);
		group.add(0, second);

		assertSame(group, first.group());
		assertTrue(first.isChild() && second.isChild());
		assertTrue(group.isGroup());
		assertSame(group, group.group());
		assertSame(second, group.call());

		assertTrue(group.remove(first));
		assertFalse(first.isChild());
		assertSame(second, group.remove(0));
		assertNull(second.group);
		assertTrue(group.isEmpty());
	}

	@Test
	public void removingACallThatMovedOnKeepsItsNewGroup() throws Exception {
		Call call = call();
		Group old = new Group(), current = new Group();
		old.add(call);
		current.add(call);

		old.remove(call);
		assertSame(current, call.group);
		assertFalse(old.remove(call()));
	}
}
