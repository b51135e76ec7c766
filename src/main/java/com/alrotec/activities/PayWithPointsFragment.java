/*
 * Shows the loyalty screen: a card tab whose panel flips between a balance side and a scannable
 * code side, a rules tab that loads a web page, and a history tab listing transactions. onStart
 * binds the views, wires every button and then calls resetTabs(), which redraws all panels from
 * AppContext.getSession().brandLoyalty. For a real logged-in user it also refetches the session,
 * fetches history when loyalty data exists, and redraws again. Creating an account or registering
 * a card sends updateUser, refetches the session and redraws. The needsLoyalty, hasLoyalty and
 * loyaltyBalance fields are set only by resetTabs(), and the click handlers that use them rely on
 * onStart having called it first.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiLoyaltyAttribute;
import com.alrotec.models.SiLoyaltyTransaction;
import com.alrotec.models.SiUserSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment shown inside LandingPageActivity; onStart casts the host activity to that type, so
 * attaching it to any other activity fails with a ClassCastException.
 */
public class PayWithPointsFragment extends BaseFragment {

	/**
	 * Host activity, cast once in onStart and used for resources, inflating cells, status messages
	 * and starting other activities.
	 */
	private LandingPageActivity context;
	private ViewGroup mainView;

	private View myCardButton;
	private View rulesButton;
	private View historyButton;

	private View myCardView;
	private View rulesView;
	private LinearLayout historyView;

	private LinearLayout attributeView;
	private LinearLayout historyTable;
	private WebView rulesWebView;

	/**
	 * Rules page address read from R.string.loyalty_faq_link; it is loaded into rulesWebView each
	 * time the rules tab is clicked.
	 */
	private String rulesURL;

	/**
	 * These four are looked up again on every resetTabs() call rather than in onStart, so they
	 * stay null until the first redraw.
	 */
	private View tabHeader;
	private View needsLoyalty;
	private View hasLoyalty;
	private View loyaltyBalance;

	/**
	 * animation1 and animation3 are the first half of a card flip, and animation2 and animation4
	 * are the second half; each has its own listener that picks what happens next.
	 */
	private Animation animation1;
	private Animation animation2;
	private Animation animation3;
	private Animation animation4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.pay_with_points, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		getArguments();

		// All view binding happens here rather than in onCreateView, so it repeats each time the
		// fragment starts again, for example on return from NeedsLoyaltyActivity.
		context = (LandingPageActivity) getActivity();

		String title = context.getResources().getString(R.string.loyaltyTitle);
		if (title != null) {
			setActionBarTitle(title);
		}

		mainView = (ViewGroup) getView();
		rulesButton = mainView.findViewById(R.id.rulesButton);
		historyButton = mainView.findViewById(R.id.historyButton);
		myCardButton = mainView.findViewById(R.id.myCardButton);

		View payWithCardButton = mainView.findViewById(R.id.payWithCardButton);
		View showCardBalanceButton = mainView
				.findViewById(R.id.showCardBalanceButton);

		rulesView = mainView.findViewById(R.id.rulesView);
		historyView = (LinearLayout) mainView.findViewById(R.id.historyView);
		// The history rows are held by an inner table inside the history panel, and resetTabs()
		// clears and refills that inner table.
		historyTable = (LinearLayout) historyView
				.findViewById(R.id.historyTable);

		myCardView = mainView.findViewById(R.id.myCardView);

		rulesWebView = (WebView) mainView.findViewById(R.id.rulesWebView);

		WebSettings webSettings = rulesWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Runs when the balance side has turned halfway: it swaps in the code side, hides the
		// balance side and plays the second half of the flip on the side now visible.
		AnimationListener mAnimationListener = new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mainView.findViewById(R.id.hasLoyalty).setVisibility(
						View.VISIBLE);
				mainView.findViewById(R.id.loyaltyBalance).setVisibility(
						View.GONE);
				mainView.findViewById(R.id.hasLoyalty).clearAnimation();
				mainView.findViewById(R.id.hasLoyalty).setAnimation(animation2);
				mainView.findViewById(R.id.hasLoyalty).startAnimation(
						animation2);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		};

		// Once the flip to the code side ends, the scroll view is moved back to the top so the
		// code is shown from its start.
		AnimationListener mAnimationListener2 = new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				ScrollView scroll = (ScrollView) mainView
						.findViewById(R.id.ScrollView);
				scroll.scrollTo(0, 0);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		};

		// Mirror of the first listener for the reverse flip: at the halfway point the balance side
		// replaces the code side and then animation4 finishes the turn.
		AnimationListener mAnimationListener3 = new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mainView.findViewById(R.id.loyaltyBalance).setVisibility(
						View.VISIBLE);
				mainView.findViewById(R.id.hasLoyalty).setVisibility(View.GONE);
				mainView.findViewById(R.id.loyaltyBalance).clearAnimation();
				mainView.findViewById(R.id.loyaltyBalance).setAnimation(
						animation4);
				mainView.findViewById(R.id.loyaltyBalance).startAnimation(
						animation4);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		};

		AnimationListener mAnimationListener4 = new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				ScrollView scroll = (ScrollView) mainView
						.findViewById(R.id.ScrollView);
				scroll.scrollTo(0, 0);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		};

		// The same two animation resources are loaded twice because an Animation carries a single
		// listener, and each direction of the flip needs different end behaviour.
		animation1 = AnimationUtils.loadAnimation(context,
				R.anim.flip_to_middle);
		animation1.setAnimationListener(mAnimationListener);
		animation2 = AnimationUtils.loadAnimation(context,
				R.anim.flip_from_middle);
		animation2.setAnimationListener(mAnimationListener2);
		animation3 = AnimationUtils.loadAnimation(context,
				R.anim.flip_to_middle);
		animation3.setAnimationListener(mAnimationListener3);
		animation4 = AnimationUtils.loadAnimation(context,
				R.anim.flip_from_middle);
		animation4.setAnimationListener(mAnimationListener4);

		rulesURL = context.getResources().getString(R.string.loyalty_faq_link);

		// Each tab click shows its own panel, hides the other two and marks only its own button as
		// selected, so exactly one tab is selected after any click.
		rulesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rulesView.setVisibility(RelativeLayout.VISIBLE);
				historyView.setVisibility(RelativeLayout.GONE);
				myCardView.setVisibility(RelativeLayout.GONE);

				myCardButton.setSelected(false);
				historyButton.setSelected(false);
				rulesButton.setSelected(true);

				rulesWebView.loadUrl(rulesURL);
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rulesView.setVisibility(RelativeLayout.GONE);
				historyView.setVisibility(RelativeLayout.VISIBLE);
				myCardView.setVisibility(RelativeLayout.GONE);

				myCardButton.setSelected(false);
				historyButton.setSelected(true);
				rulesButton.setSelected(false);
			}
		});

		myCardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rulesView.setVisibility(RelativeLayout.GONE);
				historyView.setVisibility(RelativeLayout.GONE);
				myCardView.setVisibility(RelativeLayout.VISIBLE);

				myCardButton.setSelected(true);
				historyButton.setSelected(false);
				rulesButton.setSelected(false);
			}
		});

		// Initial state is the card tab, regardless of which tab was selected before the fragment
		// restarted.
		myCardButton.setSelected(true);
		myCardView.setVisibility(RelativeLayout.VISIBLE);
		historyButton.setSelected(false);
		historyView.setVisibility(RelativeLayout.GONE);
		rulesButton.setSelected(false);
		rulesView.setVisibility(RelativeLayout.GONE);

		// First redraw uses whatever session data is already cached, so the screen has content
		// before the network refresh further down completes.
		resetTabs();

		// Both setup methods read mainView, so they must run after it has been assigned above.
		setupRegisterAccountButton();
		setupCreateAccountButton();

		// Changing the card is offered only when hasShorePointsLoyalty() is true.
		if (AppContext.hasShorePointsLoyalty()) {
			mainView.findViewById(R.id.changeCard).setVisibility(View.VISIBLE);
		} else {
			mainView.findViewById(R.id.changeCard).setVisibility(View.GONE);
		}

		View changeCardButton = mainView.findViewById(R.id.changeCardButton);

		changeCardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Card changes happen in NeedsLoyaltyActivity; when this screen comes back into
				// view onStart runs again and rebuilds everything from the session.
				Intent intent = new Intent(context,
						NeedsLoyaltyActivity.class);
				context.startActivity(intent);

			}
		});

		View doneChangeCardButton = mainView
				.findViewById(R.id.doneChangeCardButton);

		// Returns to the balance side directly, without the flip animation, and depends on the
		// fields resetTabs() has already set.
		doneChangeCardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hasLoyalty.setVisibility(View.GONE);
				loyaltyBalance.setVisibility(View.VISIBLE);
				needsLoyalty.setVisibility(View.GONE);

				ScrollView scroll = (ScrollView) mainView
						.findViewById(R.id.ScrollView);
				scroll.scrollTo(0, 0);

			}
		});
		View changeBalanceCardButton = mainView
				.findViewById(R.id.changeBalanceCardButton);
		changeBalanceCardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						NeedsLoyaltyActivity.class);
				context.startActivity(intent);

			}
		});

		// Starts the flip from the balance side to the code side; the listeners then take over.
		payWithCardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loyaltyBalance.clearAnimation();
				loyaltyBalance.setAnimation(animation1);
				loyaltyBalance.startAnimation(animation1);
			}
		});

		showCardBalanceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reverse flip: animation3 runs on the code side and its listener brings the
				// balance side back.
				hasLoyalty.clearAnimation();
				hasLoyalty.setAnimation(animation3);
				hasLoyalty.startAnimation(animation3);
			}
		});

		// Terms links can appear in several places in the layout, so every view tagged "tosButton"
		// at any depth gets the same handler.
		ArrayList<View> toss = getViewsByTag(mainView, "tosButton");
		for (View tos : toss) {
			tos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tosURL = context.getResources().getString(
							R.string.loyalty_tos_link);
					// The terms link is passed to WebActivity as the intent's data URI.
					Intent myIntent = new Intent(context, WebActivity.class);
					myIntent.putExtra(Intent.EXTRA_STREAM, "none");
					myIntent.setData(Uri.parse(tosURL));
					context.startActivity(myIntent);
				}
			});
		}

		// When cash balances are not supported, both the section and the separator next to it are
		// hidden.
		if (!AppContext.supportsCashBalance()) {
			View section = mainView.findViewById(R.id.cashBalanceSection);
			section.setVisibility(View.GONE);
			mainView.findViewById(R.id.verticalSeparatorView).setVisibility(
					View.GONE);
		}

		// Alrotec loyalty does not use the scan-card section.
		if (AppContext.hasAlrotecLoyalty()) {
			View section = mainView.findViewById(R.id.scanCardSection);
			section.setVisibility(View.GONE);
		}

		// The network refresh runs only for a real user. On success the history is fetched when
		// loyalty data exists, and the screen is redrawn after that request either succeeds or
		// fails. If getSession fails, nothing is redrawn and the view keeps the data from the
		// first resetTabs() call.
		if (SiUserSession.isLoggedInWithRealUser()) {
			WebService w = new WebService();
			w.delegate = new WebServiceDelegate() {

				@Override
				public void serviceSucceededWithObject(WebService w, Object o) {
					if (AppContext.getSession().brandLoyalty != null) {
						WebService history_service = new WebService();
						history_service.delegate = new WebServiceDelegate() {
							@Override
							public void serviceSucceededWithObject(WebService w, Object o) {
								resetTabs();
							}
							@Override
							public void serviceFailedWithObject(Object o) {
								resetTabs();
							}
						};
						history_service.getLoyaltyHistory();
					}
					else {
						resetTabs();
					}
				}

				@Override
				public void serviceFailedWithObject(Object o) {
				}

			};
			w.getSession(AppContext.username, AppContext.getPassword());
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The phone field is visible only when hasShorePointsLoyalty() is true; in that mode the
	 * signup handler demands a non-empty number.
	 */
	private void setupCreateAccountButton() {
		if (AppContext.hasShorePointsLoyalty()) {
			mainView.findViewById(R.id.createPhoneNumber).setVisibility(
					View.VISIBLE);
		} else {
			mainView.findViewById(R.id.createPhoneNumber).setVisibility(
					View.GONE);
		}

		View button = mainView.findViewById(R.id.signupLoyaltyButton);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// phone stays null outside that mode, so no loyalty_phone_number parameter is
					// sent there.
					String phone = null;
					if (AppContext.hasShorePointsLoyalty()) {
						TextView phoneNumberView = (TextView) mainView
								.findViewById(R.id.createPhoneNumber);
						phone = phoneNumberView.getText().toString();
						// Require a phone number to be specified if we have a
						// text box for entry
						if (phone.length() == 0) {
							AppContext
									.simpleAlertWithTitleAndMessage(
											"Number Required",
											"Please enter a phone number");
							return;
						}
					}

					WebService w = new WebService();
					w.delegate = new WebServiceDelegate() {

						// After the account is created the session is fetched again with an
						// "Updating" status. On success the history is also fetched when
						// brandLoyalty is present, and resetTabs() runs in every success path so
						// the panels switch from signup to card.
						@Override
						public void serviceSucceededWithObject(WebService w,
								Object o) {

							final WebService webService = new WebService();
							AppContext.setCurrentStatus("Updating", context);
							webService.getSession(AppContext.username,
									AppContext.getPassword());

							webService.delegate = new WebServiceDelegate() {

								@Override
								public void serviceSucceededWithObject(
										WebService w, Object o) {
									if (AppContext.getSession().brandLoyalty != null) {
										WebService history_service = new WebService();
										history_service.delegate = new WebServiceDelegate() {
											@Override
											public void serviceSucceededWithObject(WebService w, Object o) {
												resetTabs();
											}
											@Override
											public void serviceFailedWithObject(Object o) {
												resetTabs();
											}
										};
										history_service.getLoyaltyHistory();
									}
									else {
										resetTabs();
									}
								}

								@Override
								public void serviceFailedWithObject(Object o) {
									AppContext
											.simpleAlertWithTitleAndMessage(
													"Error",
													"Please logout and log back in.");
								}

							};
						}

						@Override
						public void serviceFailedWithObject(Object o) {
							// An error reply has already been shown by WebService; a failed
							// request (null) has not.
							if (o == null) {
								AppContext.simpleAlertWithTitleAndMessage("Error",
										"Failed to create loyalty account.");
							}
						}

					};

					// Request body: the optional phone number plus the create_loyalty_account
					// flag, sent as the string "true".
					HashMap<String, Object> params = new HashMap<String, Object>();
					if (phone != null) {
						params.put("loyalty_phone_number", phone);
					}
					params.put("create_loyalty_account", "true");

					AppContext.setCurrentStatus("Creating Account", context);
					w.updateUser(params);

				}
			});
		}
	}

	/**
	 * The PIN field and its label are hidden when hasShorePointsLoyalty() is true and shown
	 * otherwise; the register handler below applies the same split to its validation.
	 */
	private void setupRegisterAccountButton() {

		if (AppContext.hasShorePointsLoyalty()) {
			mainView.findViewById(R.id.registerCardPIN).setVisibility(View.GONE);
			mainView.findViewById(R.id.registerCardPinText).setVisibility(
					View.GONE);
		} else {
			mainView.findViewById(R.id.registerCardPIN).setVisibility(
					View.VISIBLE);
			mainView.findViewById(R.id.registerCardPinText).setVisibility(
					View.VISIBLE);
		}

		View button = mainView.findViewById(R.id.registerButton);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextView cardNumberView = (TextView) mainView
							.findViewById(R.id.registerCardNumber);
					TextView cardPinView = (TextView) mainView
							.findViewById(R.id.registerCardPIN);
					String cardNumber = cardNumberView.getText().toString();
					String cardPIN = cardPinView.getText().toString();

					// Require a card number to be specified if we have a text
					// box for entry
					if (cardNumber.length() == 0) {
						AppContext
								.simpleAlertWithTitleAndMessage(
										"Number Required",
										"Please enter a card number");
					} else if (!AppContext.hasShorePointsLoyalty()
								&& cardPIN.length() == 0) {
						AppContext
								.simpleAlertWithTitleAndMessage("PIN Required",
										"Please enter a PIN number");
					} else {
						WebService w = new WebService();
						w.delegate = new WebServiceDelegate() {

							// After a successful registration the session is refetched and the
							// panels are redrawn. Unlike the signup path, no separate history
							// request is made here.
							@Override
							public void serviceSucceededWithObject(
									WebService w, Object o) {
								
								
								final WebService webService = new WebService();
								AppContext.setCurrentStatus("Updating", context);
								webService.getSession(AppContext.username,
										AppContext.getPassword());

								webService.delegate = new WebServiceDelegate() {

									@Override
									public void serviceSucceededWithObject(
											WebService w, Object o) {
										resetTabs();
									}

									@Override
									public void serviceFailedWithObject(Object o) {
										AppContext
												.simpleAlertWithTitleAndMessage(
														"Error",
														"Please logout and log back in.");
									}

								};								
								
							}

							@Override
							public void serviceFailedWithObject(Object o) {
								// An error reply has already been shown by WebService; a failed
								// request (null) has not.
								if (o == null) {
									AppContext.simpleAlertWithTitleAndMessage("Error",
											"Failed to register card.");
								}
							}

						};

						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("loyalty_number", cardNumber);
						// getText().toString() yields a String even for an empty field, so "pin"
						// is sent in both modes, as an empty string when the field is hidden and
						// blank.
						if ( cardPIN != null ) {
							params.put("pin", cardPIN);
						}

						AppContext.setCurrentStatus("Registering", context);
						w.updateUser(params);
					}
				}
			});
		}

	}

	/**
	 * Encodes data as a Code 128 barcode matrix of the requested 280 by 158 size and copies it
	 * cell by cell into a bitmap, 44,240 setPixel calls, black for set cells and white otherwise.
	 * If encoding throws, the exception is printed and the ImageView keeps its previous image.
	 */
	public void generateBarCode(String data, ImageView mImageView) {

		Writer writer = new Code128Writer();
		Bitmap mBitmap = null;
		try {
			BitMatrix bm = writer.encode(data, BarcodeFormat.CODE_128, 280, 158);
			mBitmap = Bitmap.createBitmap(280, 158, Bitmap.Config.ARGB_8888);

			for (int i = 0; i < 280; i++) {// width
				for (int j = 0; j < 158; j++) {// height
					mBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK
							: Color.WHITE);
				}
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}

		if (mBitmap != null) {
			mImageView.setImageBitmap(mBitmap);
		}
	}

	/**
	 * Same pixel copy as the barcode, but with a QR matrix of 280 by 200, which is 56,000 pixels.
	 * A WriterException leaves the image unchanged.
	 */
	public void generateQRCode(String data, ImageView mImageView) {

		Writer writer = new QRCodeWriter();
		Bitmap mBitmap = null;
		try {
			BitMatrix bm = writer
					.encode(data, BarcodeFormat.QR_CODE, 280, 200);
			mBitmap = Bitmap.createBitmap(280, 200, Bitmap.Config.ARGB_8888);

			for (int i = 0; i < 280; i++) {// width
				for (int j = 0; j < 200; j++) {// height
					mBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK
							: Color.WHITE);
				}
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}

		if (mBitmap != null) {
			mImageView.setImageBitmap(mBitmap);
		}
	}

	/**
	 * Redraws the whole card and history state from the session. It is called on first start and
	 * after every refresh, so it first clears the rows and attributes a previous call added.
	 */
	private void resetTabs() {

		tabHeader = mainView.findViewById(R.id.tableHeader);
		needsLoyalty = mainView.findViewById(R.id.needsLoyalty);
		hasLoyalty = mainView.findViewById(R.id.hasLoyalty);
		loyaltyBalance = mainView.findViewById(R.id.loyaltyBalance);

		// Clear history in case we have had previous state
		historyTable.removeAllViews();
		// attributeView is assigned further down in this method, so it is still null on the first
		// call.
		if (attributeView != null) {
			attributeView.removeAllViews();
		}

		// hasLoyaltyNumber() returns true only when the session and brandLoyalty are non-null, so
		// the direct brandLoyalty dereferences in this branch cannot hit a null session object.
		if (hasLoyaltyNumber()) {
			needsLoyalty.setVisibility(View.GONE);
			hasLoyalty.setVisibility(View.GONE);
			loyaltyBalance.setVisibility(View.VISIBLE);

			ImageView mImageView = (ImageView) mainView
					.findViewById(R.id.barcode);

			TextView t;
			// When hasShorePointsLoyalty() is true, a Code 128 barcode is drawn from
			// barcodeNumber, falling back to nine zeros. Otherwise a QR code is drawn from the
			// loyalty number, which this branch guarantees is non-empty. In both cases the encoded
			// text is also shown under the image.
			if (AppContext.hasShorePointsLoyalty()) {
				generateBarCode(getBarcodeNumber(), mImageView);
				t = (TextView) mainView.findViewById(R.id.barcodeNumber);
				t.setText(getBarcodeNumber());
			} else {
				String qrCodeNumber = getLoyaltyNumber();
				generateQRCode(qrCodeNumber, mImageView);
				t = (TextView) mainView.findViewById(R.id.barcodeNumber);
				t.setText(qrCodeNumber);
			}

			attributeView = (LinearLayout) mainView
					.findViewById(R.id.accountAttributes);
			View ainfo = hasLoyalty.findViewById(R.id.accountInformationText);
			if (AppContext.hasShorePointsLoyalty()) {
				attributeView.setVisibility(View.VISIBLE);
				ainfo.setVisibility(View.VISIBLE);
				// Only attributes with both a name and a value get a row; an attribute missing
				// either one is skipped rather than shown as "none".
				for (SiLoyaltyAttribute attribute : AppContext.getSession().brandLoyalty.loyaltyAttributes) {
					if (attribute.name != null && attribute.value != null) {
						View attributeCell = getAttributeCell(attribute);
						attributeView.addView(attributeCell);
					}
				}
			} else {
				attributeView.setVisibility(View.GONE);
				ainfo.setVisibility(View.GONE);
			}

			View noHistory = mainView.findViewById(R.id.noHistory);
			if (noHistory != null) {
				if (AppContext.getSession().brandLoyalty.loyaltyTransactions.size() == 0) {
					noHistory.setVisibility(View.VISIBLE);
				} else {
					noHistory.setVisibility(View.GONE);
				}
			}

			// row_num counts only rows actually added, so skipped transactions do not break the
			// stripes. For example, with a valid, an undated and then a valid transaction, the two
			// shown rows get the background colour and then the table cell colour.
			int row_num = 0;
			for (SiLoyaltyTransaction transaction : AppContext.getSession().brandLoyalty.loyaltyTransactions) {
				if ((transaction.transactionAmount != null) && (transaction.transactionDate != null)) {
					View historyCell = getHistoryCell(transaction);
					if (row_num++ % 2 == 0) {
						historyCell.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));
					} else {
						historyCell.setBackgroundColor(getResources().getColor(R.color.YUM_TABLE_CELL_BACKGROUND_COLOR));
					}
					historyTable.addView(historyCell);
				}
			}

		} else { // User doesn't have a loyalty number
			// Without a loyalty number only the signup or registration panel is shown, and the
			// history and attributes stay empty because they were cleared above.
			needsLoyalty.setVisibility(View.VISIBLE);
			hasLoyalty.setVisibility(View.GONE);
			loyaltyBalance.setVisibility(View.GONE);
		}

		// The balance labels are filled in both branches; each getter supplies a default ("0",
		// "$0.00") when there is no session data.
		TextView t;
		t = (TextView) mainView.findViewById(R.id.shorePointsLabel);
		// Points label, for example "0 " followed by the loyalty name string when no points value
		// is present.
		t.setText(getLoyaltyPoints() + " " + context.getResources().getString(R.string.loyalty_name));

		t = (TextView) mainView.findViewById(R.id.cashBalance);
		t.setText(getCashBalance());

		t = (TextView) mainView.findViewById(R.id.pointsBalance);
		t.setText(getLoyaltyBrandPoints());

		t = (TextView) mainView.findViewById(R.id.balancesLastUpdated);

	}

	/**
	 * A null text shows as "none", and a missing view id is ignored, so a cell layout without one
	 * of these ids still inflates and fills without error.
	 */
	private void setText(ViewGroup v, String text, int id) {
		TextView t = (TextView) v.findViewById(id);

		if (text == null) {
			text = "none";
		}

		if (t != null) {
			t.setText(text);
		}
	}

	private View getHistoryCell(SiLoyaltyTransaction transaction) {

		// Inflated without a parent view; the caller attaches the cell with addView.
		LinearLayout page = (LinearLayout) context.getLayoutInflater()
				.inflate(R.layout.loyalty_history_cell, null);

		setText(page, transaction.transactionDescription,
				R.id.description);
		setText(page, transaction.formattedDateString(), R.id.date);
		setText(page, transaction.transactionAmount, R.id.points);

		return page;
	}

	private View getAttributeCell(SiLoyaltyAttribute attribute) {

		LinearLayout page = (LinearLayout) context.getLayoutInflater()
				.inflate(R.layout.loyalty_attributes_cell, null);

		setText(page, attribute.name, R.id.label);
		setText(page, attribute.value, R.id.value);

		return page;
	}

	/**
	 * Depth-first search below root: a child group's matching descendants are added before the
	 * child itself, and root itself is never tested. Tags are compared with equals, so only a tag
	 * equal to the given String matches.
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
		ArrayList<View> views = new ArrayList<View>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(getViewsByTag((ViewGroup) child, tag));
			}

			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				views.add(child);
			}

		}
		return views;
	}

	/**
	 * True only for a non-null, non-empty number; an empty string counts as no loyalty account.
	 */
	public boolean hasLoyaltyNumber() {
		String number = getLoyaltyNumber();
		return number != null && number.length() > 0;
	}

	public String getLoyaltyNumber() {
		String number = null;

		if (AppContext.getSession() != null
				&& AppContext.getSession().brandLoyalty != null)
			number = AppContext.getSession().brandLoyalty.loyaltyNumber;

		return number;
	}

	/**
	 * Falls back to nine zeros when the session, brandLoyalty or the barcodeNumber field is
	 * missing, so the barcode encoder always gets some text.
	 */
	private String getBarcodeNumber() {
		String number = "000000000";

		if (AppContext.getSession() != null
				&& AppContext.getSession().brandLoyalty != null)
			number = AppContext.getSession().brandLoyalty.barcodeNumber;

		if (number == null) {
			number = "000000000";
		}

		return number;
	}

	/**
	 * Same fallback as getBarcodeNumber, reading the qrcodeNumber field.
	 */
	private String getQRCodeNumber() {
		String number = "000000000";

		if (AppContext.getSession() != null
				&& AppContext.getSession().brandLoyalty != null)
			number = AppContext.getSession().brandLoyalty.qrcodeNumber;

		if (number == null) {
			number = "000000000";
		}

		return number;
	}

	/**
	 * Returns the raw points string from brandLoyalty, or "0" when it or the session is absent.
	 */
	public String getLoyaltyPoints() {
		String number = "0";

		if (AppContext.getSession() != null
				&& AppContext.getSession().brandLoyalty != null)
			number = AppContext.getSession().brandLoyalty.loyaltyPoints;

		if (number == null) {
			number = "0";
		}

		return number;
	}

	/**
	 * Returns "0" whenever pay-with-points is off, even if the session holds a points value;
	 * otherwise it shows the integer from brandLoyalty.getLoyaltyPoints() as text.
	 */
	public String getLoyaltyBrandPoints() {
		int number = 0;

		if (AppContext.supportsPayWithPoints()) {
			if (AppContext.getSession() != null && AppContext.getSession().brandLoyalty != null) {
				number = AppContext.getSession().brandLoyalty.getLoyaltyPoints();
			}
		}
		return String.valueOf(number);
	}

	/**
	 * Prefixes the stored usd string with a dollar sign without reformatting it, so "12.5" shows
	 * as "$12.5". A missing session, missing loyalty data or an empty value gives "$0.00".
	 */
	public String getCashBalance() {

		StringBuilder sb = new StringBuilder();
		sb.append("$");

		if ((AppContext.getSession() == null) || (AppContext.getSession().brandLoyalty == null)) {
			sb.append("0.00");
			return sb.toString();
		}

		String usd = AppContext.getSession().brandLoyalty.usd;

		if ((usd == null) || (usd.length() == 0)) {
			sb.append("0.00");
			return sb.toString();
		}

		sb.append(usd);

		return sb.toString();
	}
}
