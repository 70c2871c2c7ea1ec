package com.jaltatix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.alibaba.fastjson.JSONObject;
import com.jaltatix.car.MainActivity;
import com.jaltatix.car.model.Group;
import com.jaltatix.car.model.Groups;
import com.jaltatix.car.model.Member;

import io.flutter.Log;

import java.util.ArrayList;

public class PocEngine {
    //加载动态库
    static {
        // The native methods below are bound by name and signature to this library when it loads.
        // Renaming a native method or changing its parameters breaks that binding at call time.
        System.loadLibrary("poc");
    }

    //设置App相关信息
    public native void SetAttributes(int pttId, int version, int brand, int type);
    //设置连接前的一些参数
    public native int SetParam(String account, String password, String url);
    //启动连接
    public native int Init();
    //销毁连接
    public native int Destroy();
    //由调用者执行的任务，如果无任务则立即返回
    public native int TaskRun();
    //取消任务
    public native int TaskCancel();
    //获取当前组数
    public native int GroupCount();
    //获取当前组是否有临时组
    public native int HasTmpGroup();
    //获取当前组ID
    public native long GetActiveGroupId();
    //获取当前组名
    public native String GetActiveGroupName();
    //获取服务器参数
    public native int SetParamEncode(String url, String account, String password);

    /**
     * Every static callback in this class goes through this field. It is null until a PocEngine is
     * constructed, so no callback may arrive before then.
     */
    private static MainActivity mainActivity;
    /**
     * Each new instance overwrites the shared static activity, so callbacks always go to the most
     * recently constructed owner.
     */
    public PocEngine(MainActivity activity){
        mainActivity = activity;
    }

    public native void TimeOut();
    /**
     * 任务执行返回通知
     */
    public static void TaskRunReturn() {
        Log.e(TAG, "TaskRunReturn");
        // A null argument means this notification carries no payload.
        mainActivity.invokeMethod("TaskRunReturn",null);
    }
    /**
     * 接口Resource（音频）调用,指定播放soundType（-type）音频
     * \param soundType（-type）    1:声音提示(断线) 2：声音提示(重新上线)
     *                              3：自动上卡通知音（连接成功） 4：声音提示（释放PTT）
     *                              5：声音提示（申请讲话）6：请按键通知音
     */
    public static void PlaySound(int soundType) {
        Log.e(TAG, "PlaySound:" + soundType);
        mainActivity.invokeMethod("PlaySound",soundType);
    }
    /**
     * 用户列表窗口
     */
    public static void ShowUserListView() {
        Log.e(TAG, "ShowUserListView");
        // The receiver reads the list by position: own id, then account, then display name.
        ArrayList<Object> args = new ArrayList<Object>();
        args.add(mainActivity.getPocEngine().GetID());
        args.add(mainActivity.getPocEngine().GetAccount());
        args.add(mainActivity.getPocEngine().GetSelfName());
        mainActivity.invokeMethod("ShowUserListView",args);

    }

    /**
     * 登出，显示登录画面
     */
    public static void ShowLogoutView() {
        Log.e(TAG, "ShowLogoutView");
        mainActivity.invokeMethod("ShowLogoutView",null);
    }

    public static void ShowLoginView(String address, int port) {
        Log.e(TAG, "ShowLoginView:" + address + "," + port);
        // Position matters to the receiver: address first, then port.
        ArrayList<Object> args = new ArrayList<Object>();
        args.add(address);
        args.add(port);
        mainActivity.invokeMethod("ShowLoginView",args);
    }

    /**
     *   \brief 正在登录view，显示登录中画面
     */
    public static void ShowLoginingView() {
        Log.e(TAG, "ShowLoginingView");
        mainActivity.invokeMethod("ShowLoginingView",null);
    }

    /**
     *   \brief 更新用户数据
     */
    public static void UpdateUserList() {
        Log.e(TAG, "UpdateUserList");
        Groups groups = getGroups();
        // UpdateUserList and UpdateGroup send the same serialized snapshot, differing only in the
        // method name the UI receives.
        mainActivity.invokeMethod("UpdateUserList", JSONObject.toJSONString(groups));
    }

    /**
     * \brief 显示说话者名称，用于讲话时显示讲话者
     * \param idList 讲话者ID列表
     * \param groupId 组ID
     * \param name 说话者名称
     * \param b 是否有权限收听该说话者
     */
    public static void SetTalkerEx(long[] idList, long groupId, String name, boolean b) {
        // idList must not be null, because its length is read for the log before anything is
        // forwarded.
        Log.e(TAG, "SetTalker:" + idList.length + "," + groupId + "," + name + "," + b);
        ArrayList<Object> args = new ArrayList<Object>();
        // The id array is passed as is, as the first element, and the UI gets the list in the
        // order ids, group id, name, flag.
        args.add(idList);
        args.add(groupId);
        args.add(name);
        args.add(b);
        mainActivity.invokeMethod("SetTalker",args);
    }

    public static void SetTalker(long talkerId,  long groupId,  String name,  boolean b){}
    public static void SetInfo(String txt, int yOrN) {
        Log.e(TAG, "SetInfo:" + txt + "," + yOrN);
        // The order of the list is text first, then the flag value.
        ArrayList<Object> args = new ArrayList<Object>();
        args.add(txt);
        args.add(yOrN);
        mainActivity.invokeMethod("SetInfo",args);
    }

    /**
     * 更新组数据
     */
    public static void UpdateGroup() {
        Log.e(TAG, "UpdateGroup");
        Groups groups = getGroups();
        mainActivity.invokeMethod("UpdateGroup", JSONObject.toJSONString(groups));
    }

    public static void UpdateName(String msg) {
        Log.e(TAG, "UpdateName:" + msg);
        mainActivity.invokeMethod("UpdateName",msg);
    }
    /**
     * \brief 收到监听组的抢话通知
     * \param group_id  组ID
     * \param type      抢话类型 1：打断抢话 2：等待抢话
     */
    public static void UpdateMonitor(long groupId, int type) {
        Log.e(TAG, "UpdateMonitor:" + groupId + "," + type);
        // The list order is group id, then type, where 1 means interrupt and 2 means wait, as
        // documented above.
        ArrayList<Object> args = new ArrayList<Object>();
        args.add(groupId);
        args.add(type);
        mainActivity.invokeMethod("UpdateMonitor",args);
    }
    /**
     * 参数介绍：
     * msg --- 消息内容
     * fromID --- 消息来源ID
     * srcName --- 消息来源用户名
     */
    public static void NotifyMsg(String msg, long fromID, String srcName){
        Log.e(TAG, "NotifyMsg:" + fromID + "," + msg);
    }

    /**
     * \brief  接收到数据时通知
     * \param pData  数据
     * \param srcID  数据来源用户ID
     * \param srcName 数据来源用户名
     */
    public static void NotifyData(byte[] pData, long srcID,  String srcName){
        Log.e(TAG, "NotifyData:" + pData.length + "," + srcID + "," + srcName);
    }

    public static void SendUart(String msg) {
        Log.i(TAG, "SendUart:" + msg);
    }
    /**
     * \brief 对数据进行编码后回调
     * \param pData : 编码后的数据
     * \param nSize： 编码格式
     */
    public static void NotifyRecordDataCompress(byte[] pData,int nSize){
        Log.e(TAG, "NotifyRecordDataCompress:" + pData.length + ",format：" + nSize);
    }
    /**
     * \brief 解压数据
     * \param pData : 数据
     * \param nSize ： 编码格式
     */
    public static void NotifyPlayDataCompress(byte[] pData,int nSize){
        Log.i(TAG, "NotifyPlayDataCompress:data:" + pData.length + ",format：" + nSize);
    }
    /**
     * \brief 通知邀请组员回调 （主动邀请和被动）
     * \param nUserId : 被邀请人的ID
     * \param strUserName : 被邀请人的名字
     * \param nGroupId : 建立临时组的ID
     */
    public static void HandleInviteTmpGroup(int nUserId, String strUserName, int nGroupId){
        Log.i(TAG, "HandleInviteTmpGroup:" + nUserId + ":" + strUserName + ":" + nGroupId);
        // The list order is user id, name, group id. The same layout is used by
        // HandlePullUsersToGroup and HandleDisJoinUser.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(nUserId);
        list.add(strUserName);
        list.add(nGroupId);
        mainActivity.invokeMethod("HandleInviteTmpGroup", list);
    }

    /**
     * \brief 拉人入临时组回调
     * \param nUserId : 被拉人的ID
     * \param strUserName : 被拉人的名字
     * \param nGroupId : 建立临时组的ID
     */
    public static void HandlePullUsersToGroup(int nUserId, String strUserName, int nGroupId){
        Log.i(TAG, "HandlePullUsersToGroup:" + nUserId + ":" + strUserName + ":" + nGroupId);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(nUserId);
        list.add(strUserName);
        list.add(nGroupId);
        mainActivity.invokeMethod("HandlePullUsersToGroup", list);
    }

    /**
     * \brief 把某人请出组
     * \param nUserId : 被请出人的ID
     * \param strUserName : 被请出人的名字
     * \param nGroupId : 主导的组ID
     */
    public static void HandleDisJoinUser(int nUserId, String strUserName, int nGroupId){
        Log.i(TAG, "HandleDisJoinUser:" + nUserId + ":" + strUserName + ":" + nGroupId);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(nUserId);
        list.add(strUserName);
        list.add(nGroupId);
        mainActivity.invokeMethod("HandleDisJoinUser", list);
    }
    /**
     * \brief 通知进组状态
     * \param nGroupId : 进入的组ID
     * \param nState : 状态：0 为成功，1为失败：无权限，2为失败：超时，3 当前已在组呼，4：fail，5：fail 满员了
     */
    public static void HandleEnterGroup(long nGroupId, int nState){
        Log.i(TAG, "HandleEnterGroup:" + nState);
        // The group id comes first and the state code second. Both are passed through unchanged,
        // so 0 means success and the other codes are as listed above.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(nGroupId);
        list.add(nState);
        mainActivity.invokeMethod("HandleEnterGroup", list);
    }
    /**
     * \brief 通知出组状态
     * \param nGroupId : 出的组ID
     * \param nState : 状态：0 为成功，1为失败：无权限，2为失败：超时，3 当前已在组呼，4：fail，5：空组
     */
    public static void HandleLeaveGroup(long nGroupId, int nState){
        Log.i(TAG, "HandleLeaveGroup:" + nState);
        // This has the same layout as HandleEnterGroup. Here the state code 5 means the group is
        // empty rather than full.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(nGroupId);
        list.add(nState);
        mainActivity.invokeMethod("HandleLeaveGroup", list);
    }
    /**
     * \brief 通知请求PTT状态
     * \param retState : 状态0-允许讲话，1-取消讲话，2-别人正在讲话, 3-组不存在
     */
    public static void HandleStartPTT(int retState){
        Log.i(TAG, "HandleStartPTT:" + retState);
        // The state code is sent as is: 0 means allowed, 1 cancelled, 2 someone else is speaking,
        // 3 no such group.
        mainActivity.invokeMethod("HandleStartPTT", retState);
    }
    /**
     * \brief 通知踢人的状态
     * \param status : 状态：0为成功，1为失败：无权限，2为失败：超时
     * \param strUserName : 被踢用户的名字
     * \param nGroupId : 主导的组ID
     */
    public static void HandleForceUserExit(int status, String strUserName, int nGroupId){
        Log.i(TAG, "HandleForceUserExit:" + status + ":" + strUserName + ":" + nGroupId);
        // The list order here is status first, then name, then group. This differs from the other
        // list callbacks, which put the id first.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(status);
        list.add(strUserName);
        list.add(nGroupId);
        mainActivity.invokeMethod("HandleForceUserExit", list);
    }
    /**
     * \brief TTS通知停止播放
     */
    public static void TTSStop(){
        Log.i(TAG, "TTSStop");
    }

    /**
     * \brief 通知播放TTS文字
     * \param text : 播放内容
     */
    public static void TTSSpk(String text){
        Log.i(TAG, "TTSSpk:" + text);
    }

    /**
     * \brief 发送照片给用户的结果
     * \param state : 状态  200发送成功，912目标用户不支持，913目标用户不在线，914目标用户不存在
     */
    public static void HandleSendPhotoToUser(int state, long id){
        Log.e(TAG, "HandleSendPhotoToUser:" + state+",id:"+id);
    }

    /**
     * \brief 下载低质量照片返回
     * \param retCode : 状态：0为成功，1为失败：无权限，2为失败：超时
     * \param nId : 下发的照片ID
     */
    public static void HandleDownLowPhoto(int retCode, long nId){
        Log.d(TAG, "HandleDownLowPhoto code:" + retCode + " id:" + nId);
    }

    /**
     * \brief 上报未能正常接受影像通知
     * \param strId : 用户账号
     * \param strUserName : 用户名
     */
    public static void NotifyUnAcceptPhoto(String strId, String strUserName){
        Log.d(TAG, "NotifyUnAcceptPhoto:" + strId);
    }

    /**
     * \brief 上报巡更点卡回复状态
     * \param retState : 状态
     * \param info : 打卡信息
     */
    public static void HandlePunchCard(int retState, String info){
        Log.e(TAG, "HandlePunchCard code:" + retState);
    }

    /**
     * \brief 通知组权限变更
     * \param privilege : 权限
     */
    public static void UpdatePrivilege(long privilege){
        // The privilege value is forwarded raw as a long. The meaning of its bits is left to the
        // receiver.
        mainActivity.invokeMethod("UpdatePrivilege", privilege);
    }
    /**
     * \brief 通知收到文件通知
     * \param userId : 用户id
     * \param filePath : 文件路径
     * \param isGroup : 是否群聊
     */
    public static void NotifyRecFile(long userId, String filePath,  int isGroup){
        Log.i(TAG, "NotifyRecFile:userId:" + userId + ",fileName:" + filePath);
    }

    /**
     * \brief 通知收到文件通知
     * \param userId : 用户id
     * \param groupId : 组id
     * \param filePath : 文件路径
     * \param isGroup : 是否群聊
     */
    public static void NotifyRecGroupFile(long userId, long groupId, String filePath, int isGroup){
        Log.i(TAG, "NotifyRecGroupFile:userId:" + userId + ",fileName:" + filePath);
    }

    /**
     * \brief 通知收到图片通知
     * \param userId : 用户id
     * \param userName : 用户昵称
     * \param pData : 图片字节流
     */
    public static void NotifyRecPhoto(long userId,  String userName,  byte[] pData){
        Log.i(TAG, "NotifyRecPhoto:userId:" + userId + ",fileName:" + userName);
    }

    /**
     * \brief 通知收到图片通知 isGroup = 1
     * \param userId : 用户id
     * \param userName : 用户昵称
     * \param pData : 图片字节流
     * \param groupId ：组id
     */
    public static void NotifyRecGroupPhoto(long userId, long groupId, String userName, byte[] pData){
        Log.i(TAG, "NotifyRecGroupPhoto:userId:" + userId + ",userName:" + userName + ",groupid:" + groupId);
    }

    /**
     * \brief 通知开始采集
     */
    public static void StartRecord(){
        // Only the UI is notified. Capture itself is started on the receiving side.
        mainActivity.invokeMethod("StartRecord",null);
    }

    /**
     * \brief 通知停止采集
     */
    public static void StopRecord(){
        mainActivity.invokeMethod("StopRecord",null);

    }

    /**
     * \brief 通知打开采集
     */
    public static void OpenRecord(){
        Log.e(TAG, "OpenRecord");
    }

    public static void VirtualStartRecord(){
    }

    public static void VirtualStopRecord(long time){
    }

    public static void OpenPlay(){
    }

    /**
     * \brief 开始解码
     */
    public static void StartPlay(){
        // Creates the track on demand, so the first PlayData after a StopPlay has somewhere to
        // write.
        Log.i(TAG, "StartPlay");
        if(audioTrack == null){
            mainActivity.getPocEngine().CreateAudioTrack();
        }
        mainActivity.invokeMethod("StartPlay",null);
    }

    /**
     * \brief 停止解码
     */
    public static void StopPlay(){
        Log.i(TAG, "StopPlay");
        mainActivity.invokeMethod("StopPlay",null);
        closeAudioTrack(audioTrack);
        audioTrack = null;
    }

    private static AudioTrack audioTrack;
    private static final String TAG = "PocEngine";
    private static boolean orderPlaying = false;

    public static void getPacketLossRate(int rate){
    }

    /**
     * \brief 通知解码
     * \param nDataSize ： 音频数据大小
     */
    public static void PlayData(int nDataSize){
        Log.i(TAG, "PlayData:length:" + nDataSize);
        // A fresh buffer of exactly nDataSize bytes is made for each call. A negative size makes
        // this line throw NegativeArraySizeException.
        byte[] data = new byte[nDataSize];
        // The native call fills the buffer passed in, with nDataSize as the byte count.
        mainActivity.getPocEngine().GetAudioData(data, nDataSize);
        // The array returned here replaces the fetched buffer. Everything after this line,
        // including the write length, uses the returned array.
        data = mainActivity.webRtcProcess(data);
        mainActivity.invokeMethod("PlayData", nDataSize);
        if (audioTrack != null) {
            // Playback is started lazily on the first block after the track is created or stopped.
            // That way no play() call happens before there is data to play.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log.i(TAG, "PlayData:play");
                audioTrack.play();
            }
            Log.i(TAG, "PlayData:orderPlaying：" + orderPlaying);
            // While orderPlaying is set, the block has already been fetched and reported but is
            // dropped instead of written. Playback stays started, so writing resumes at once when
            // the flag clears.
            if(orderPlaying){
                return;
            }
            // With MODE_STREAM this write blocks until the track buffer has room, so the calling
            // thread is paced by playback speed.
            audioTrack.write(data, 0, data.length);
        }
    }
    /**
     * \brief 停止解码
     * \param bIsPlay ： 是否暂停解码 true暂停 false继续
     */
    public static void NotifyOrderPlaying(boolean bIsPlay){
        orderPlaying = bIsPlay;
    }
    /**
     * \brief 通知设置/读取参数失败
     * \param state ： 状态：0表示成功，1表示失败（服务器操作失败），2超时，3版本错误（服务器提示版本错误），4无权限
     */
    public static void HandleSendCmdTime(int state){
    }

    public static void HandleBillExpireTime(String time){
    }

    public static void NotifyLeaveAllCallGroupUserId(long userId){
    }

    public static void NotifyLocationData(long userId, String data){
    }
    /**
     * \brief 通知上报巡查结果
     * \param state ： 状态参数
     * \param info ：返回信息
     */
    public static void HandlePatrol(int state, String info){
        Log.i(TAG, "HandlePatrol,code:" + state + ",info:" + info);
    }
    /**
     * \brief 收到巡更信息通知
     * \param str ： 巡更点信息
     */
    public static void NotifyPointInfo(String str){
        Log.e(TAG, "NotifyPointInfo：" + str);
    }


    /**
     * \brief 收到事件信息通知
     * \param info : 事件信息
     */
    public static void NotifyEventInfo(String info){
        Log.i("NotifyEventInfo", info);
    }




    /**
     * \brief 接收文件进度条显示
     * \param filePath : 文件存储路径
     * \param nCompleteNum : 完成百分比
     */
    public static void NotifyFileProgressBar(String filePath, int nCompleteNum){
        Log.i("NotifyFileProgressBar", filePath + "," + nCompleteNum);
    }


    /**
     * \brief 巡更事件上报结果
     * \param nCode : 状态
     * \param info : 返回数据
     */
    public static void HandlePatrolEvent(int nCode, String info){
        Log.i("PocEngine", "HandlePatrolEvent,code:" + nCode+",data:"+info);
    }


    /**
     * \brief 巡更列表返回
     * \param list : 列表信息
     */
    public static void HandlePatrolList(String list){
        Log.i("PocEngine", "HandlePatrolList,info:" + list);
    }



    /**
     * \brief 巡更弹窗通知
     * \param info json字符串分为两种，一种为定时合巡，还有一种为轨迹巡更
     */
    public static void NotifyTimeToPatrol(String info){
        Log.e(TAG, "NotifyTimeToPatrol：" + info);
    }

    /**
     * \brief 收到消息通知
     * \param msg － 消息体
     * \param fromID － 用户ID
     * \param groupID -组ID
     * \param srcName -消息来源名称
     */
    public static void NotifyMsg(String msg, long fromID, long groupID, String srcName){
        Log.e(TAG, "NotifyMsg：" + srcName + "," + msg);
    }

    /**
     * \brief 线程休眠，（配合循环，如果没有数据就进行休眠）
     * \param time 微秒
     */
    public static void HandleUsleep(long time){
        Log.e(TAG, "HandleUsleep：" + time);
        try {
            Thread.sleep(time/1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }




    public static void NotifyMsgAck(long fromId, long timestamp, int isRead){
        Log.e(TAG, "NotifyMsgAck：" + fromId + ",msgId:" + timestamp+",extend:"+isRead);
    }


    /**
     * \brief 消息thread回调
     * \param code － 状态： 0 成功，1失败：无权限，2失败：超时
     * \param userId － 用户ID
     * \param groupId -组ID
     * \param senderHeadId -发送人头像ID
     * \param type :消息类型，0位文字和图片混合，1是图片
     * \param content ：返回Json格式的字符串，字段包括:  mediaUrl:图片的url, sendTime:发送时间timestemp
     */
    public static void NotifyChat(int code, long userId, long groupId, long senderHeadId, int type, String content){
        Log.e(TAG, "NotifyChat：" + groupId + "," + content);
    }

    /**
     * \brief 发送消息回调
     * \param retCode － 发送结果
     */
    public static void HandleSendChat(int retCode){
        Log.i(TAG, "HandleSendChat:" + retCode);
    }


    /**
     * \brief 语音通话通知建立通话
     * \param retCode ：用户结果 0成功，1失败，2超时，3无权限，4不支持Android，5没有选中用户
     */
    public static void HandleVoiceCallStart(int retCode){
        Log.i(TAG, "HandleVoiceCallStart:" + retCode);
    }

    /**
     * \brief 语音通话邀请通知
     * \param nUserId - 邀请的用户id
     */
    public static void NotifyVoiceCallStart(long nUserId){
        Log.i(TAG, "NotifyVoiceCallStart:" + nUserId);
    }

    /**
     * \brief 语音通话通知关闭
     * \param bCancel - 是否是取消 0不是 1是
     */
    public static void NotifyVoiceCallEnd(int bCancel){
        Log.i(TAG, "NotifyVoiceCallEnd:" + bCancel);
    }


    /**
     * \brief 通知发文件请求结果
     * \param result - 结果 0 发送成功，1 无权限，912 目标用户不支持，913 目标用户不在线，914 目标用户不存在，785 并发错误
     */
    public static void HandleSendFile(int result){
        Log.i(TAG, "HandleSendFile:" + result);
    }

    /**
     * \brief 通知发视频邀请权限
     * \param userId - 用户id
     * \param limitTime - 每次邀请时长限制
     */
    public static void UpdateVideoPrivilege(long userId, int limitTime){
        Log.i(TAG, "UpdateVideoPrivilege:" + userId + ",limitTime:" + limitTime);
    }

    public static void NotifyConnectFileServe(long userId){
        Log.i(TAG, "NotifyConnectFileServe:" + userId);
    }

    /**
     * \brief 通知是否收到订单
     * \param state，0代表成功，1代表失败
     */
    public static void IncomeNote(long noteId, int state){
        Log.e(TAG, "IncomeNote：id:" + noteId + ",code:" + state);
    }

    /**
     * \brief 订单取消通知
     * \param noteId - 订单Id
     * \param quest : 类型
     * \param tel ： 电话
     * \param info ： 信息
     */
    public static void CancelNote(long noteId, char quest, String tel, String info){
        // The char code is printed as its number so that control values remain readable in the
        // log.
        Log.e(TAG, "CancelNote：id:" + noteId + ",type:" + (int) quest + ",tel:" + tel + ",info:" + info);
    }

    /**
     * \brief 订单取消通知
     * \param noteId - 订单Id
     * \param quest : 类型
     * \param tel ： 电话
     * \param info ： 信息
     * \param address ： 地址
     */
    public static void CancelNote(long noteId, char quest, String tel,  String info, String address){
        Log.e(TAG, "CancelNote:id:" + noteId + ",type:" + (int) quest + ",tel:" + tel + ",info:" + info + ",address:" + address);
    }

    /**
     * \brief 待接任务
     * \param noteId - 订单Id
     * \param code ： 状态
     */
    public static void NotifyPendingNote(long noteId, char code){
        Log.e(TAG, "NotifyPendingNote:id:" + noteId + ",code:" + (int) code);
    }


    /**
     * \brief 订单消息通知
     * \param noteId - 订单Id
     */
    public static void NotifyNoteMsg(long noteId){
        Log.e(TAG, "NotifyNoteMsg:id:" + noteId);
    }

    /**
     * \brief 乘客位置通知
     * \param noteId - 订单Id
     * \param location ： 位置
     */
    public static void NotifyPassageLocation(long noteId, String location){
        Log.e(TAG, "NotifyPassageLocation:id:" + noteId + ",location:" + location);
    }

    /**
     * \brief 上报订单结果
     * \param noteId - 订单Id
     * \param code ： 状态
     */
    public static void HandleReportNote(long noteId, char code){
        Log.e(TAG, "HandleReportNote:id:" + noteId + ",code:" + (int) code);
    }

    /**
     * \brief 订单详情
     * \param noteId - 订单Id
     * \param code ： 状态
     */
    public static void HandleNoteDetail(long noteId, char code, String startTime, int totalTime, int totalMile){
        Log.e(TAG, "HandleNoteDetail:id:" + noteId + ",code:" + (int) code + ",tel:" + startTime + ",remain:" + totalTime + ",reason:" + totalMile);
    }

    /**
     * \brief 计费通知
     * \param time - 等待时间
     * \param mile - 行程
     * \param code ： 状态
     */
    public static void HandleCalFee(int time, int mile, int fee, char code){
        //@param fee --- 已收费用
        Log.e(TAG, "HandleCalFee:time:" + time + ",mile:" + mile + ",fee:" + fee + ",code:" + (int) code);
    }

    public static void HandleNoteVoiceLength(long noteId){
        Log.e(TAG, "HandleNoteVoiceLength:" + noteId);
    }


    /**
     * \breif 通知播放状态
     * \param noteId - 消息Id
     * \param state ： 0 空闲，1 播放中，2加载中（网络卡顿）
     */
    public static void NotifyPlayVoice(long noteId, char state){
        Log.e(TAG, "NotifyPlayVoice:id:" + noteId + ",code:" + (int) state);
    }


    /**
     * \breif 播报接口
     * \param id ：消息Id
     * \param info - 播报内容
     */

    public static void TTSSpkNote(long id, String info){
        Log.e(TAG, "TTSSpkNote:" + id + ",text:" + info);
    }

    public static void HandleNoteVoice(long id, int level){
        Log.e(TAG, "HandleNoteVoice:" + id + ",code:" + level);
    }



    /**
     * \brief 通知邀请视频
     * \param inviterId - 邀请人id
     * \param inviterNickname - 邀请人昵称
     * \param groupId : 邀请人所在组id
     *
     */
    public static void NotifyInviteVideo(long inviterId,String inviterNickname,int groupId){
        Log.i(TAG, "NotifyInviteVideo:" + inviterId + "," +inviterNickname+ "," +groupId );
    }

    /**
     * \brief 通知影像开始
     * \param userId : 用户
     *
     */
    public static void NotifyVideoStart(long userId, int IDClassify){
        Log.i(TAG, "NotifyVideoStart:" + userId + "," +IDClassify );
    }

    /**
     * \brief 通知关闭视频
     * \param userId : 双方用户
     *
     */
    public static void NotifyVideoEnd(long userId){
        Log.i(TAG, "NotifyVideoEnd:"  +userId );
    }

    /**
     * \brief 视频数据
     * \param userId ：用户
     * \param pData :数据
     */
    public static void NotifyReceiveVideoData(long userId, byte[] pData){
        Log.i(TAG, "NotifyReceiveVideoData:" + userId+ "," +pData.length );
    }
    /**
     * \brief 通知视频连接超时
     * \param userId
     */
    public static void NotifyVideoDataTimeOut(long userId){
        Log.i(TAG, "NotifyVideoDataTimeOut:"  +userId );
    }

    /**
     * \brief 视频控制
     * \param userId ：用户
     * \param pData : 数据
     */
    public static void NotifyVideoControl(long userId, byte[] pData){
        Log.i(TAG, "NotifyVideoControl:" + userId+ "," +pData.length );
    }
    /**
     * \brief 视频控制返回
     * \param userId ：用户
     * \param pData : 数据
     */
    public static void NotifyVideoControlAck(long userId, byte[] pData){
        Log.i(TAG, "NotifyVideoControlAck:" + userId+ "," +pData.length );

    }


    /**
     * \brief fec恢复出來的数据
     * \param userId ：用户
     * \param pData : 数据
     * \param frameId : 帧ID
     */
    public static void NotifyReceiveFecVideoData(long userId, byte[] pData, char frameId){
        Log.i(TAG, "NotifyReceiveFecVideoData:" + userId+ "," +pData.length + "," + (int) frameId);

    }


    /**
     * \brief 视频丢包
     * \param userId ：用户
     *
     */
    public static void NotifyVideoLostPak(long userId){
        Log.e(TAG, "NotifyVideoLostPak："+userId);
    }
    /**
     * \brief 发送视频邀请
     * \param userId ：用户
     * \param code ：0-成功 1无权限 2自己在影像中 3超时
     * \param mode ：1收，2发，3收发
     */
    public static void HandleInviteVideo(long userId, int code,int mode){
        Log.i(TAG, "HandleInviteVideo:" + userId + "," +code+","+mode);
    }
    /**
     * \brief 回复视频邀请
     * \param userId ：用户
     * \param quest : 回复
     * \param code ：0-成功 1无权限 2自己在影像中
     */
    public static void HandleReplyVideo(long userId, char quest, int code){
        Log.i(TAG, "HandleReplyVideo:" + userId + "," +quest+","+code);
    }
    /**
     * \brief 发送用户影像控制
     * \param userId ：用户
     * \param quest : 控制
     * \param code ：0-成功
     */

    public static void HandleSendVideoControl(long userId, int quest, int code){
        Log.i(TAG, "HandleSendVideoControl:" + userId + "," +quest+","+code);
    }

    /**
     * \brief 通知结束影像
     * \param userId ：用户
     * \param code ：0 本机结束 1对方结束
     */

    public static void HandleEndVideo(long userId, int code){
        Log.i(TAG, "HandleEndVideo:" + userId + "," +code);
    }


    /**
     * \brief 通知影像文件上传
     * \param retCode : 0成功 1超时 2永久失败
     */



    public static void HandleUpLoadVideo(int retCode){

        Log.e(TAG, "HandleUpLoadVideo："+retCode);
    }


    /**
     * \brief GPS巡更点通知
     */
    public static void NotifyGpsPatrolPoint(String strData){
        Log.e(TAG, "NotifyGpsPatrolPoint："+strData);
    }


    /**
     * \brief 提前巡更通知
     */
    public static void NotifyAheadTimeToPatrol(String strData,int nGroupId){
        Log.e(TAG, "NotifyAheadTimeToPatrol："+strData);
    }




    /**
     * \brief 权限变更通知
     */
    public static void UpdatePrivilegeEx(long nPrivilege){
        Log.e(TAG, "UpdatePrivilegeEx："+nPrivilege);
    }

    public native void SetSpkAddGroupName();
    public static void SetTimer(long timeOut){
        // The time-out is handed to the activity unchanged.
        mainActivity.SetTimer(timeOut);
    }

    public static void SetSpeakerInfo(long talkerId, long groupId, String name, int type){
        Log.i(TAG, "SetTalker:" + talkerId + "," + groupId + "," + name + "," + type);
    }
    public native void SetHeartbeatMode( int mode);
    public native int SetTTSStatus(int status);
    public native int TTSAvailable();
    public native int SetLanguage(int lang);
    public native int PlayNote(long id);
    public native int RequestNote(long id);
    public native int ReportNote();
    public native void BillExpireTime();

    public native int SetLogType(int mode);


    public native int GetTTSNoteId();

    public native void SetLocationType(char type);
    public native int SetUrl(String strUrl);
    public native void SetFilePath(String strPath);
    public native void SetDownFilePath(String strPath);

    public native int ReceiveUart(String str);


    /**
     * \breif 设备获取ICCD
     * \param id ：ICCD
     */
    public native void  SetDeviceICCID(String id);

    /**
     * \breif 设备获取imei
     * \param id ：imei
     */
    public native void  SetDeviceIMEI(String id);

    /**
     * \breif 语音支持的等级
     * \param nLevel ：等级
     */
    public native int  SetAudioFormat(int nLevel);

    public native void SetGps(float lat, float lon);


    public native void NotifyPhotoToUser(long nUserId);
    public native void NotifyPhotoToGroup(long nGroupId);
    //时区
    public native void SetTimeZone(char zone);
    public native void SetAudioAdaptive(int mode);

    public native void SetVoiceCallFec(char fec);






    public native void  SetImageServer(String strUrl);

    public native void SetVideoServer(String strUrl);

    //设置PTT
    public native int SetPttTimeLimit(int time);

    //语音播放文字方法
    public native int EncodeTTS(String strText, int nFormatId, byte[] pData);

    public native void InviteVideo(long nUserId, int nMode);
    //回复影像邀请个人
    public native void ReplyVideo(long nInviterId, int nState);//nState0:同意1拒绝2在影像中

    //影像控制
    public native void SendVideoControlData(byte[] pData, int nSize,long userId);


    //影像控制返回
    public native  void SendVideoControlDataAck(byte[] pData, int nSize,long userId);

    //结束影像
    public native void EndVideo(long nInviterId);
    public native int BuildVideoSeiMsg( int nFrameId, byte[] pSeiBuffer, byte[] pUuid);

    public native int GetVideoSeiMsg(int nFrameId, byte[] pSeiBuffer, byte[] pUuid);
    /**
     * \breif 邀请用户建立临时组
     */
    public native int InviteTmpGroup(long[] userIds);
    /**
     * \breif 拉人入临时组
     */
    public native int PullUsersToGroup(long []userIds);
    /**
     * \breif 把用户请出组
     */
    public native int DisJoinUser(long []userIds);
    /**
     * \breif 踢出用户
     */
    public native int ForceUserExit(long []userIds);





    //进组
    public native int EnterGroup(long nGroupId);

    /**
     * \breif 离开组
     */
    public native int LeaveGroup();

    public native int StartVoice();

    public native int StopVoice();

    public native void VoiceCallInvite(long nUserId);

    public native void VoiceCallEnd();

    public native void VoiceCallAccept(int nBitRate);
    //结束PTT

    public native int EndPTT();
    public native int SetPlayNoteMode(int mode);

    //开始PTT
    public native int StartPTT();

    //向指定用户发起PTT
    public native int SingleStartPTT(long[] userIds);


    /**
     * \brief vad开始检测
     */
    public native void StartVadPTT();

    /**
     * \brief vad结束检测
     */
    public native void EndVadPTT();

    /**
     * \breif 增加监听组
     * \param nGroupId > 组ID
     */
    public native int AddMonitorGroup(long nGroupId);

    /**
     * \breif 移除监听组
     * \param nGroupId > 组ID
     */
    public native int RemoveMonitorGroup(long nGroupId);


    /**
     * \breif 获取影像模式
     */
    public native int GetVideoModeById(long nUserId);


    /**
     * \breif 发送群组消息
     * \param msg > 消息体
     */
    public native int SendGroupMsg(long groupId, String msg);

    /**
     * \breif 发送群组紧急消息
     * \param msgId > 消息标识
     * \param msg > 消息体
     */
    public native int SendGroupMsgEx(long groupId, long msgId, String msg);

    /**
     * \breif 发送用户消息
     * \param strMsg > 消息体
     */
    public native int SendUserMsg(long nUserId, String strMsg);




    /**
     * \breif 发送用户紧急消息
     * \param msgId > 消息标识
     * \param msg > 消息体
     */

    public native int SendUserMsgEx(long nUserId, long msgId, String msg);



    public native String GetPwd();

    public native String GetAccount();

    public native String GetSelfName();
    public native String GetUrl();

    public native String GetIp();

    /**
     * \breif 发送数据到组
     * \param data  数据
     */
    public native int SendGroupData(long groupId, byte[] data);
    //发送数据到用户
    public native int SendUserData(long nUserId, byte[] pData);

    public native long GetID();

    public native void SendLocationBaseStation(String strJson, String userInfo);

    public native int SendCmd();

    public native void PatrolStatus(int state, int eventId);

    public native void SetAutoPatrol(int mode);

    public native void UserUploadMsg(int classId, String classification);

    public native void UpdateUserData();

    public native void RefreshChat();

    public native void PatrolEvent(String strPath, int nEventType);

    public native void PatrolAlarmCancel(int nAlarmId);

    public native void PatrolAlarmCancel(String nData);

    public native void DownLowPhoto(String strAccount, String strPassword, long nGroupId, long nPhotoUserId);

    /**
     * \breif 发送照片
     */

    public native void  SendPhotoToUser(long groupId, String path, byte[] picData, int picType, long userId, long type);

    public native void Patrol(String strJson, int nOrderId);


    public native void PunchCard(String strJson, int nOrderId);

    public native int SetHeartTime(int time);

    public native int Logout();

    public native int Login();

    public native String GetNoteTel(int index);

    public native int CancelLogin();

    public native int GetNoteType(int index);

    public native int GetPrivilege();

    public native String GetNoteDes(int index);

    public native String GetNoteDatetime(int index);

    public native String GetNoteUrl(int index);

    public native int GetNoteLength(int index);

    public native String GetNoteSrc(int index);
    public native int GetPendingNote();

    public native int GetNoteSupportMsg(int index);

    public native int CalFee(int time, int mile);

    public native byte[] GetNoteData(int index);

    public native long GetNoteId(int index);

    public native int GetNoteCount();

    public native int StopNote(long index);

    public native int GetCurrentState();

    /**
     * \brief 获取GPS间隔
     * \return GPS触发间隔单位s 0：无须启动定时触发 其他：定时触发间隔
     */

    public native int GetGpsInterval();

    public native void SetLocation(String strLoc);

    public native void OutNeedDataNotify(int isSend);

    public native void ConnectFileServeAck(long nSourceId);


    /**
     * These per-member getters take a group index and a user index within that group. The indexes
     * are valid only below GroupCount() and GroupUserCount(groupIndex).
     */
    public native long GetGroupUserId(int groupIndex, int userIndex);

    public native String GetGroupUserName(int groupIndex, int userIndex);

    public native int GetGroupUserStatus(int groupIndex, int userIndex);

    public native int GetGroupUserType(int groupIndex, int userIndex);

    public native int GetGroupUserPrivilege(int groupIndex, int userIndex);

    public native long GetGroupId(int groupIndex);

    public native String GetGroupName(int groupIndex);


    public native int GroupUserCount(int groupIndex);

    public native int GroupIsMonitor(int groupIndex);

    public native int GroupIsTmpGroup(int groupIndex);


    /**
     * \brief 回调函数，通知录音采集
     * \param pData : PCM数据
     * \param nDataSize : 数据大小
     */
    public native void RecordData(byte[] pData, int nDataSize);
    /**
     * \brief 获取音频通道数据
     * \param pData : PCM数据
     * \param nSize : 数据大小
     */
    public native void GetAudioData(byte[] pData, int nSize);


    public native int SendChat(long userId, String msg, int chatType, int isTemp);

    public native void SendFile(long userId, String strFile, int fileType);

    public native void SendVideoData(byte[] pData, int nSize);

    /**
     * Builds a snapshot of every group and its members by walking the native lists by index, for
     * sending to the UI as JSON. Groups come in the order of indexes 0 to GroupCount()-1, and
     * members in the order of indexes 0 to GroupUserCount(i)-1. When the count is zero the result
     * holds only activeGroupId and an empty list.
     */
    public static Groups getGroups() {

        // The count is read once, so the loop bounds are fixed for the whole walk even if the
        // native side changes while the loop runs.
        int groupCount = mainActivity.getPocEngine().GroupCount();
        Groups groups = new Groups();
        // The active group id is read before the loop and stored apart from the list, so the UI
        // can mark the active entry by id rather than by position.
        groups.activeGroupId = mainActivity.getPocEngine().GetActiveGroupId();
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            long groupId = mainActivity.getPocEngine().GetGroupId(groupIndex);
            String groupName = mainActivity.getPocEngine().GetGroupName(groupIndex);
            Group group = new Group();
            // The native index is kept next to the id because the GetGroup* getters take an index,
            // not an id.
            group.index = groupIndex;
            group.id = groupId;
            group.name = groupName;
            // The native flags come back as ints, and only exactly 1 counts as true. Any other
            // value, such as 2 or -1, reads as false.
            group.isTmpGroup = (mainActivity.getPocEngine().GroupIsTmpGroup(groupIndex) == 1);
            group.isMonitorGroup = (mainActivity.getPocEngine().GroupIsMonitor(groupIndex) == 1);
            int userCount = mainActivity.getPocEngine().GroupUserCount(groupIndex);
            for (int userIndex = 0; userIndex < userCount; userIndex++) {
                long privilege = mainActivity.getPocEngine().GetGroupUserPrivilege(groupIndex, userIndex);
                String uName = mainActivity.getPocEngine().GetGroupUserName(groupIndex, userIndex);
                int userStatus = mainActivity.getPocEngine().GetGroupUserStatus(groupIndex, userIndex);
                long id = mainActivity.getPocEngine().GetGroupUserId(groupIndex, userIndex);
                int type = mainActivity.getPocEngine().GetGroupUserType(groupIndex, userIndex);
                Member member = new Member();
                // The member index is only valid within its own group. The pair (group index, user
                // index) is what the native getters take.
                member.index = userIndex;
                member.id = id;
                member.name = uName;
                member.status = userStatus;
                member.privilege = privilege;
                member.type = type;
                group.members.add(member);
            }
            groups.groups.add(group);
        }
        return groups;
    }
    /**
     * Stops and releases the given track, and does nothing when it is null. Callers must drop
     * their reference afterwards, because a released track cannot be played again.
     */
    static public void closeAudioTrack(AudioTrack track) {
        if (track != null) {
            try {
                /* 停止并释放 AudioTrack 资源 */
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop(); // 停止
                }
                track.release(); // 释放底层资源
                Log.e("closeAudioTrack", "end");
            } catch (Exception e) {
                Log.e("closeAudioTrack", e.getMessage());
            }
        }
    }

    /**
     * Replaces any existing track with a new 8000 Hz, mono, 16-bit PCM streaming track. The old
     * track is released first, so two tracks never hold the audio device at once.
     */
    public void CreateAudioTrack(){
        Log.e(TAG, "CreateAudioTrack:audioTrack:" + audioTrack);
        closeAudioTrack(audioTrack);
        audioTrack = null;
        // The platform minimum buffer for this format can vary by device, and it can also be a
        // negative error code.
        int recBufSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.e(TAG, "CreateAudioTrack:recBufSize:" + recBufSize);
        // Sets a floor of 1600 bytes, which is 800 samples of 16-bit mono, or 100 ms at 8000 Hz.
        // This also replaces a negative error value from getMinBufferSize.
        if(recBufSize < 1600){
            recBufSize = 1600;
        }
        Log.e(TAG, "CreateAudioTrack:new AudioTrack");
        // The rate, channel and encoding here must match the PCM that PlayData writes. A mismatch
        // would play at the wrong speed or as noise.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize, AudioTrack.MODE_STREAM);
        Log.e(TAG,"CreateAudioTrack:setStereoVolume");
        // Sets both channels to full gain. On a mono track the same value goes to the single
        // output.
        audioTrack.setStereoVolume(1.0f,1.0f);
        Log.e(TAG, "CreateAudioTrack:end");
    }
}
