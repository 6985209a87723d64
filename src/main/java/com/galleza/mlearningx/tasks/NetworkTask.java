/*
 * Network task with a Boolean result that adds nothing to BaseNetworkTask.
 */
package com.galleza.mlearningx.tasks;

public class NetworkTask extends BaseNetworkTask<Boolean> {

}
