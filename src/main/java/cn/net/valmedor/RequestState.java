package cn.net.valmedor;

/**
 * States of an asynchronous request on one worker host, as async.get reports them. finish, error
 * and miss end a request; error and miss count as failures.
 */
public enum RequestState {
	init, running, finish, error, miss
}
