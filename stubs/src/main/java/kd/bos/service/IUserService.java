// Stand-in for the host platform (kd.bos API): who the current user is, which filters read for "current user".
package kd.bos.service;

public interface IUserService {

    long getCurrentUserId();
}
