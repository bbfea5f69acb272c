/*
 * Holds a push message as a content object plus an integer type; the nested content class reads
 * and writes the message_type and icon_type fields it inherits from NotificationData.
 */
package com.syvatro.mypermissions.managers.gcm;

import com.syvatro.mypermissions.managers.gcm.notifications.NotificationData;

public class GCM_Message {
	
	private GCM_Content content;
	private int gcm_type;
	
	public final int getType(){
		return this.gcm_type;
	}
	
	public void setContent(GCM_Content notificationContent){
		this.content = notificationContent;
	}
	
	public GCM_Content getContent(){
		return this.content;
	}
	
	public static final class GCM_Content extends NotificationData{
		
		public int getType(){
			return this.message_type;
		}
		
		/**
		 * Reports the inherited icon_type as the notification type.
		 */
		public int getNotificationType(){
			return this.icon_type;
		}
		
		public void setType(int messageType){
			this.message_type = messageType;
		}
	}
}
