package cz.dorvezo.data.call;

import java.util.ArrayList;

/**
 * CallItem data representation as a conference group of calls. Adding a call sets its group
 * back-reference to this group; removing it clears the reference.
 */
public class Group extends ArrayList<Call> implements CallItem {

	/**
	 * Version of identifier for Java's serialization.
	 */
	private static final long serialVersionUID = -2873406452386624217L;

	@Override
	public boolean add(Call call) {
		add(size(), call);
		return true;
	}

	@Override
	public void add(int index, Call call) {
		super.add(index, call);
		call.group = this;
	}

	@Override
	public Call remove(int index) {
		Call call = super.remove(index);
		release(call);
		return call;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = super.remove(object);
		if (result) {
			release((Call) object);
		}
		return result;
	}

	private void release(Call call) {
		if (call.group == this) {
			call.group = null;
		}
	}

	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public Group group() {
		return this;
	}

	/**
	 * The first call of the group stands for the whole group
	 */
	@Override
	public Call call() {
		return get(0);
	}
}
