package com.bratalio;

import com.belriza.CryptoUtil;

import java.security.cert.X509Certificate;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Timer task used to update credentials
 */
class CredentialsUpdateTask extends TimerTask
{

	final ClientController controller;
	final GetCredentialsRequest credentialsRequest;
	final SaveCredentialsRequest saveCredentialsRequest;
	final boolean interactive;
	final AtomicReference credentialsHolder;
	private static final String[] strings;

	// decode the packed string table
	static
	{
		String[] decoded = new String[15];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int partLength = '\u0006';
		int offset = -1;
		while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 101;
						break;
					case 1:
						mask = 108;
						break;
					case 2:
						mask = 65;
						break;
					case 3:
						mask = 20;
						break;
					case 4:
						mask = 35;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 26;
						break;
				}
				chars[k] = (char) (chars[k] ^ (25 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += partLength) >= packedLength)
			{
				break;
			}
			partLength = packed.charAt(offset);
		}
		packed = "";
		packedLength = "".length();
		partLength = '\u0004';
		offset = -1;
		while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 101;
						break;
					case 1:
						mask = 108;
						break;
					case 2:
						mask = 65;
						break;
					case 3:
						mask = 20;
						break;
					case 4:
						mask = 35;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 26;
						break;
				}
				chars[k] = (char) (chars[k] ^ (39 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += partLength) >= packedLength)
			{
				break;
			}
			partLength = packed.charAt(offset);
		}
		strings = decoded;
	}

	CredentialsUpdateTask(ClientController owner, GetCredentialsRequest req, SaveCredentialsRequest saveReq, boolean isInteractive, AtomicReference ref)
	{
		controller = owner;
		credentialsRequest = req;
		saveCredentialsRequest = saveReq;
		interactive = isInteractive;
		credentialsHolder = ref;
	}
	
	@Override
	public void run()
	{
		CredentialsResponse response = null;
		try
		{
			controller.eventBus.post(new StatusEvent(strings[3], controller.taskContext));	

			boolean credentialsModified = strings[13].equalsIgnoreCase(controller.settings
					.getProperty(strings[6], strings[14]));
			X509Certificate cert = controller.certificateStore.getCertificate();
			int keyLength = CryptoUtil.keyLength(cert);
		
			byte[] publicKey = CryptoUtil.encodeKey(cert, keyLength);
			
			ClientConfiguration config = controller.getConfiguration();
			
			CredentialsUpdateRequest request = new CredentialsUpdateRequest();
			request.setApplication(strings[7]);
			request.setBankId(config.getPrimaryHost());
			request.setClientId(config.getQuaternaryHost());
			request.setClientIdentification(controller.serviceClient.getClientIdentification());
			request.setCompanyCode(config.getSecondaryHost());
			request.setComponents(controller.getComponents());
			request.setEnvironment(Platform.getEnvironment());
			request.setGetCredentialsRequest(credentialsRequest);
			request.setJreFingerprint(controller.getJreFingerprint());
			request.setOffset(keyLength);
			request.setSaveCredentialsRequest(saveCredentialsRequest);
			request.setSerialNumber(cert.getSerialNumber());
			request.setUserName(config.getTertiaryHost());
			request.setVersion(ComponentUpdater.readStoredDouble());
			response = controller.serviceClient
					.updateCredentials(request, publicKey);

			ClientController.log.info(strings[2]);

			controller.eventBus.post(new StatusEvent(strings[9], controller.taskContext));
			controller.eventBus.post(new ProgressEvent(50L, controller.taskContext));
			boolean wsUpdateNeeded = response.getUpdateStatus() != UpdateStatus.None;
			if (ClientController.log.isDebugEnabled())
			{
				ClientController.log.debug(strings[10] + credentialsModified);
				ClientController.log.debug(strings[5] + wsUpdateNeeded);
				ClientController.log.debug(strings[8] + (wsUpdateNeeded || !credentialsModified));
			}
			controller.updateProfile(response.getProfile(), wsUpdateNeeded || !credentialsModified);

			controller.setUpdateDescriptor(config.isMsbMode() ? response.getProfile()
					.getMsbUpdateDescriptor() : response.getProfile().getDesktopUpdateDescriptor());
			controller.checkForUpdates();
			
			PatchUpdate pu 
				= new PatchUpdate();
				
			pu.setDescription(strings[11]);
			pu.setAction(strings[0]);
			pu.setState(0);
			pu.setTitle(controller.getConfiguration().getDisplayName() + strings[12]);

			controller.eventBus.post(pu);
				
			controller
					.getUpdateHandler().handle(
							new UpdateStatusEvent(response.getUpdateStatus(), interactive));
			controller.eventBus.post(new StatusEvent(strings[4], controller.taskContext));
			controller.eventBus.post(new ProgressEvent(0L, controller.taskContext));
		}
		catch (CodedException ce)
		{
			if (strings[1].equals(ce.getMessageCode()))
			{
				controller.eventBus.post(new NotificationEvent(4));
			}
			else
			{
				controller.eventBus.post(new ProgressEvent(0L, controller.taskContext));
				controller.handleError(ce, false);
			}
		}
		catch (Exception ce)
		{
			controller.eventBus.post(new ProgressEvent(0L, controller.taskContext));
			controller.handleError(ce, false);
		}
		
		// wake up any thread waiting for the new credentials
		if (credentialsHolder != null)
		{
			synchronized (credentialsHolder)
			{
				if (response != null)
				{
					credentialsHolder.set(response.getCredentials());
				}
				credentialsHolder.notifyAll();
			}
		}
		
	}

}
