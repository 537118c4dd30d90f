/*
 * Shows a searchable list of platforms, the route for the chosen one and its timetable details,
 * all driven by flows of a view model shared with the host activity. onCreate collects one-off
 * error events for toasts, and onCreateView builds the view binding and starts one collector per
 * view model flow, each active only while the view lifecycle is at least STARTED. A pick in the
 * FindDialog comes back through FindListSelect and is forwarded to the view model. The view model
 * then re-emits the selection and timetable, and those emissions redraw the address, the detail
 * fields and the timetable rows. The binding may only be used between onCreateView and
 * onDestroyView.
 */
package com.telrolio.mod_asb_area.area

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.telrolio.mod_asb_area.R
import com.telrolio.mod_asb_area.databinding.FragmentAreaBinding
import com.telrolio.mod_asb_area.databinding.TimetableBinding
import com.telrolio.mod_asb_area.find_dialog.FindDialog
import com.telrolio.mod_asb_area.models.Platform
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import ru.telrolio.jkh_lib.System.ActivitySubjectArea

@AndroidEntryPoint(Fragment::class)
class AreaFragment : Hilt_AreaFragment(), FindDialog.FindListListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws
     * NullPointerException if it is read outside that window.
     */
    private var _binding: FragmentAreaBinding? = null
    private val binding get() = _binding!!
    /**
     * Lives on the fragment rather than the view, so the same adapter instance is reattached to
     * each newly created RecyclerView.
     */
    private val routeAdapter by lazy { RouteRecyclerAdapter(mutableListOf()) }
    /**
     * Scoped to the activity, so the state survives view recreation and is shared with anything
     * else on that activity; requireActivity throws if this is first read before the fragment is
     * attached.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity())[AreaViewModel::class.java]
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Collected on the fragment lifecycle, not the view lifecycle, because a toast needs no
        // binding; a null message falls back to the generic load error text.
        lifecycleScope.launch {
            viewModel.errorEvent
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect {
                    Toast.makeText(
                        context,
                        it ?: "При загрузке данных произошла ошибка",
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        _binding = FragmentAreaBinding.inflate(inflater, container, false)

        val view = binding.root

        // Casts the host to ActivitySubjectArea, so hosting this fragment in any other activity
        // throws ClassCastException.
        initActionBar()
        binding.route.adapter = routeAdapter
        binding.route.layoutManager = LinearLayoutManager(context)
        binding.route.isNestedScrollingEnabled = false

        // Created once per view with no strings; its list and load state are filled later by the
        // platforms collector below.
        val findDialog = FindDialog(ArrayList<String>())
        findDialog.isWidthWrapC = true

        binding.address.setOnClickListener {
            val manager = childFragmentManager

            // Guards against showing the same dialog instance twice, for example on a quick double
            // tap.
            if (findDialog.isAdded) return@setOnClickListener

            findDialog.show(
                manager,
                FindDialog::class.java.name
            )
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.movement
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect {
                    // Loading and Error both clear the route list, so stale routes never stay
                    // under a spinner or an error message.
                    when (it) {
                        MovementState.Loading -> {
                            binding.loadingRoute.visibility = View.VISIBLE
                            binding.emptyAddress.visibility = View.GONE
                            routeAdapter.submitList(listOf())
                        }
                        is MovementState.Error -> {
                            binding.loadingRoute.visibility = View.GONE
                            binding.emptyAddress.visibility = View.VISIBLE
                            binding.errorMessage.text =
                                it.error ?: "При загрузке данных произошла ошибка"
                            routeAdapter.submitList(listOf())
                        }
                        is MovementState.Success -> {
                            binding.loadingRoute.visibility = View.GONE
                            binding.emptyAddress.visibility = View.GONE
                            // An empty successful result hides the list but leaves emptyAddress
                            // hidden, so nothing is shown in that area.
                            if (it.list.isNotEmpty()) {
                                binding.route.visibility = View.VISIBLE
                            } else {
                                binding.route.visibility = View.GONE
                            }
                            routeAdapter.submitList(it.list)
                        }
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.platforms
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect {
                    when (it) {
                        PlatformState.Loading -> {
                            // Loading passes null to setLoadState, while both finished states pass
                            // false.
                            findDialog.setLoadState(null)
                            findDialog.setErrorMessage(null)
                        }
                        is PlatformState.Error -> {
                            findDialog.setErrorMessage(it.error)
                            findDialog.setLoadState(false)
                        }
                        is PlatformState.Success -> {
                            findDialog.setLoadState(false)
                            findDialog.setErrorMessage(null)
                            // Names are passed in list order; the position the dialog later
                            // reports through FindListSelect is forwarded unchanged to the view
                            // model.
                            findDialog.setStrings(ArrayList(it.list.map { platform -> platform.name }))
                        }
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.selectPlatform
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect { platform ->
                    if (platform != null) {
                        // A null selection resets every field to the placeholder state, while a
                        // non-null one only fills the address; the detail values arrive through
                        // the timetable flow.
                        platformSelected(platform)
                    } else {
                        platformNotSelected()
                    }
                }
        }

        // initUI overwrites this title with a literal string on every timetable emission.
        binding.predictedTime.title.text = getText(R.string.predicted_time)

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.timetable
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect { timetableState ->
                    initUI(timetableState)
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.typeUser
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect { type ->
                    if (type == TypeUser.SEV_FL) {
                        // SEV_FL users get the type and date block, and every other type gets the
                        // weekday timetable; the two are shown exclusively.
                        visibleTypeAndDate()
                    } else {
                        showTimetable()
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isLoading
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
                .collect { isLoading ->
                    if(isLoading){
                        binding.loading.visibility = View.VISIBLE
                    } else {
                        binding.loading.visibility = View.GONE
                    }
                }
        }

        binding.swipe.setOnRefreshListener {
            viewModel.refresh()
            // The swipe spinner is stopped at once, and loading progress is shown through the
            // isLoading flow and the separate loading view.
            binding.swipe.isRefreshing = false
        }

        return view
    }

    private fun platformNotSelected() {
        // Puts every field into its placeholder text, greys it and leaves a single greyed
        // timetable row with the count hidden.
        binding.address.text = "Выберите адрес"
        binding.nearestDate.value.text = "Не выбран адрес"
        binding.predictedTime.value.text = "Не выбран адрес"
        binding.typeOfGarbage.value.text = "Не выбран адрес"

        // 0x40000000 is black with an alpha of 0x40, a translucent grey used here for placeholder
        // text.
        fieldTextSetColor(0x40000000)
        binding.timetable.removeAllViews()
        addTimetableItem(
            weekday = "Не выбран адрес",
            containerCount = 0,
            isNotSelected = true
        )

        binding.route.visibility = View.GONE
        binding.emptyAddress.visibility = View.VISIBLE
    }

    private fun fieldTextSetColor(color: Int) {
        binding.nearestDate.value.setTextColor(color)
        binding.predictedTime.value.setTextColor(color)
        binding.typeOfGarbage.value.setTextColor(color)
    }

    private fun platformSelected(it: Platform) {
        binding.address.text = it.name
        binding.route.visibility = View.VISIBLE
        binding.emptyAddress.visibility = View.GONE
        // 0xFF000000 does not fit in Int, so the literal is a Long and toInt turns it into opaque
        // black, -16777216.
        fieldTextSetColor(0xFF000000.toInt())
    }

    /**
     * Sets the title and fills the left action bar slot with a disabled blank view that is
     * menu_button_width wide, after clearing whatever was there.
     */
    private fun initActionBar() {
        val area = activity as ActivitySubjectArea
        area.ViewLayer.SetTitle(getString(R.string.area))
        val empty = View(area)
        empty.layoutParams = LinearLayout.LayoutParams(
            area.resources.getDimensionPixelSize(R.dimen.menu_button_width), ViewGroup.LayoutParams.MATCH_PARENT
        )
        empty.isEnabled = false
        area.ViewLayer.clearActionBarBtnView(R.id.lay_left)
        area.ViewLayer.setActionBarBtnView(empty, R.id.lay_left)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val area = activity as ActivitySubjectArea
        // The collectors run on the view lifecycle scope and stop with the view, so nothing in the
        // shown code reads binding after it is set to null here.
        area.ViewLayer.SetTitle("")
        _binding = null
    }

    private fun visibleTypeAndDate() {
        binding.userContainer.visibility = View.VISIBLE
        binding.timetable.visibility = View.GONE
        binding.timetableTitle.visibility = View.GONE
    }

    /**
     * Only one branch runs per emission. Error and Loading grey every field and leave one
     * placeholder row. Success fills each field on its own. A null state with no platform selected
     * shows the not-selected state, and a null state with a platform selected changes nothing.
     */
    private fun initUI(timetableState: TimetableState?) {

        binding.typeOfGarbage.title.text = getText(R.string.type_of_garbage)
        binding.nearestDate.title.text = getText(R.string.nearest_date)
        binding.predictedTime.title.text = "Прогнозируемое время вывоза"

        if (timetableState is TimetableState.Error) {
            fieldTextSetColor(0x40000000)
            binding.typeOfGarbage.value.text =
                timetableState.error ?: "При загрузке данных произошла ошибка"
            binding.nearestDate.value.text =
                timetableState.error ?: "При загрузке данных произошла ошибка"
            binding.predictedTime.value.text =
                timetableState.error ?: "При загрузке данных произошла ошибка"
            binding.timetable.removeAllViews()
            addTimetableItem(
                weekday = timetableState.error ?: "При загрузке данных произошла ошибка",
                containerCount = 0,
                isNotSelected = true
            )
        } else if (timetableState == TimetableState.Loading) {
            fieldTextSetColor(0x40000000)
            binding.typeOfGarbage.value.text = "Загрузка данных..."
            binding.nearestDate.value.text = "Загрузка данных..."
            binding.predictedTime.value.text = "Загрузка данных..."
            binding.timetable.removeAllViews()
            addTimetableItem(
                weekday = "Загрузка данных...",
                containerCount = 0,
                isNotSelected = true
            )
        } else if (timetableState is TimetableState.Success) {

            // Each Success field is checked separately, so a missing type shows "no data" even
            // when the date and time are present.
            if (timetableState.data?.type.isNullOrEmpty()) {
                binding.typeOfGarbage.value.setTextColor(0x40000000)
                binding.typeOfGarbage.value.text = "Нет данных"
            } else {
                binding.typeOfGarbage.value.setTextColor(0xFF000000.toInt())
                binding.typeOfGarbage.value.text = timetableState.data?.type
            }
            if (timetableState.data?.date == null) {
                binding.nearestDate.value.setTextColor(0x40000000)
                binding.nearestDate.value.text = "Нет данных"
            } else {
                binding.nearestDate.value.setTextColor(0xFF000000.toInt())
                binding.nearestDate.value.text =
                    timetableState.data?.date?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }

            // arrivalTime is read as minutes from the moment of this emission; at 14:50 with
            // arrivalTime 25 the label shows 15:15, and it is not updated later.
            if (timetableState.data?.arrivalTime != null) {
                binding.predictedTime.title.visibility = View.VISIBLE
                binding.predictedTime.value.visibility = View.VISIBLE
                binding.predictedTime.value.text =
                    LocalDateTime.now().plusMinutes(timetableState.data?.arrivalTime!!.toLong())
                        .format(DateTimeFormatter.ofPattern("HH:mm"))
                binding.predictedTime.value.setTextColor(0xFF000000.toInt())
            } else {
                binding.predictedTime.value.setTextColor(0x40000000)
                binding.predictedTime.value.text = "Нет данных"
            }

            // A status line needs both status and updatedAt. updatedAt is parsed as dd.MM.yyyy
            // HH:mm:ss and shown with seconds dropped and a two-digit year. If parsing fails, the
            // raw string is used, and the result is passed to the adapter for its last item.
            if (!timetableState.data?.status.isNullOrEmpty() && !timetableState.data?.updatedAt.isNullOrEmpty()) {
                val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
                var lastUpdated: String?
                try {
                    val dateTime = LocalDateTime.parse(
                        (timetableState as TimetableState.Success).data?.updatedAt,
                        formatter
                    )
                    lastUpdated = dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yy HH:mm"))
                } catch (e: Exception) {
                    lastUpdated = timetableState.data?.updatedAt
                }
                lastUpdated = "(${timetableState.data?.status} $lastUpdated)"
                routeAdapter.setStatusForLastItem(lastUpdated)
            } else {
                routeAdapter.setStatusForLastItem(null)
            }
            // Runs only for Success; the Error and Loading branches build their own single
            // placeholder row.
            initTimetable(timetableState)
        } else if (timetableState == null && viewModel.selectPlatform.value == null) {
            platformNotSelected()
        }
    }

    private fun showTimetable() {
        binding.userContainer.visibility = View.GONE
        binding.timetable.visibility = View.VISIBLE
        binding.timetableTitle.visibility = View.VISIBLE
    }

    private fun initTimetable(timetableState: TimetableState?) {
        // Clears the old rows first because each emission rebuilds the whole timetable.
        binding.timetable.removeAllViews()
        if (timetableState is TimetableState.Success) {
            // Both a null and an empty timetable give one greyed "no data" row.
            if (timetableState.data?.timetable.isNullOrEmpty()) {
                addTimetableItem("Нет данных", 0, true)
            } else {
                timetableState.data?.timetable?.forEach { element ->
                    if (element.day != null && element.number != null)
                        addTimetableItem(
                            element.day,
                            element.number
                        )
                }
            }
        }
    }

    /**
     * Each call inflates a new row and appends it, so callers clear the container before
     * rebuilding.
     */
    fun addTimetableItem(weekday: String, containerCount: Int, isNotSelected: Boolean = false){
        val itemBinding = TimetableBinding.inflate(LayoutInflater.from(binding.root.context))

        itemBinding.weekday.text = weekday
        // For example, 3 gives forms[1] and reads "3 контейнера", and 0 gives forms[2].
        itemBinding.countText.text = "$containerCount " + pluralize(
            containerCount,
            arrayOf("контейнер", "контейнера", "контейнеров")
        )
        itemBinding.countContainer.visibility = View.VISIBLE
        // Placeholder rows are greyed and hide the count block, so the 0 passed by callers is
        // never shown.
        if (isNotSelected) {
            itemBinding.weekday.setTextColor(0x40000000)
            itemBinding.countText.setTextColor(0x40000000)
            itemBinding.countContainer.visibility = View.GONE
        }
        binding.timetable.addView(itemBinding.root)
    }


    override fun FindListSelect(pos: Int) {
        Log.i("AreaFragment", "selectPlatform: $pos")
        // pos is forwarded unchanged; the resulting selection comes back through the
        // selectPlatform flow.
        viewModel.selectPlatform(pos)
    }

    // Picks the Russian plural form: forms[0] for 1, forms[1] for 2..4, forms[2] otherwise
    fun pluralize(number: Int, forms: Array<String>): String {
        // 21 has last digit 1 and last two digits 21, so it gets forms[0]; 11 is excluded by the
        // second check and gets forms[2].
        val lastDigit = number % 10
        val lastTwoDigits = number % 100

        return when {
            lastDigit == 1 && lastTwoDigits != 11 -> forms[0]
            // Any number ending in 10 to 19 gets forms[2], so 12 gives forms[2] while 22 gives
            // forms[1]; for negative input Kotlin's % gives a negative remainder, so -1 also falls
            // to forms[2].
            lastDigit in 2..4 && (lastTwoDigits !in 10..19) -> forms[1]
            else -> forms[2]
        }
    }
}
